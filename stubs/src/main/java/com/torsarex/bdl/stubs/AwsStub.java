/*
 * Answers AWS SDK calls from in-memory maps on one HTTPS server. Signatures are never verified:
 * handle only splits the credential scope out of the Authorization header. AWS, by contrast,
 * rejects any request whose signature does not match.
 */
package com.torsarex.bdl.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the AWS services the EKS provider calls, on one HTTPS endpoint: IAM, STS,
 * CloudFormation and EC2 (query protocol), EKS (REST JSON) and S3 (REST XML, path-style). A request
 * goes to the service named in the credential scope of its signature. State is kept in memory; a
 * stack, a cluster and a bucket are ready at once. The SDK reaches it through the endpoint override
 * stubs/classpath/com/amazonaws/partitions/override/endpoints.json.
 */
public class AwsStub {

  private static final String iamNamespace = "https://iam.amazonaws.com/doc/2010-05-08/";

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final HttpServer server;
  private final String account;
  private final String clusterEndpoint;

  private final Map<String, Set<String>> rolePolicies = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> userAccessKeys = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> stackParameters = new ConcurrentHashMap<>();
  private final Map<String, String> stackStatuses = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> securityGroupRules = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> clusters = new ConcurrentHashMap<>();
  private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
  private final Map<String, String> bucketPolicies = new ConcurrentHashMap<>();

  public AwsStub(int port, String account, String clusterEndpoint) throws Exception {
    this.account = account;
    this.clusterEndpoint = clusterEndpoint;
    server = StubsTls.httpsServer("127.0.0.1", port, this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * What the stand-in holds, by kind: roles, users, stacks, security groups with rules, clusters
   * and buckets.
   */
  public Map<String, Set<String>> resources() {
    Map<String, Set<String>> resources = new TreeMap<>();
    resources.put("roles", rolePolicies.keySet());
    resources.put("users", userAccessKeys.keySet());
    resources.put("stacks", stackStatuses.keySet());
    resources.put("securityGroups", securityGroupRules.keySet());
    resources.put("clusters", clusters.keySet());
    resources.put("buckets", buckets.keySet());
    return resources;
  }

  /**
   * The ingress rules of a security group, as "PROTOCOL FROM-TO CIDR" (no ports for all protocols).
   */
  public Set<String> securityGroupRules(String groupId) {
    return securityGroupRules.getOrDefault(groupId, Set.of());
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    // Credential=KEY/DATE/REGION/SERVICE/aws4_request
    String[] scope = authorization.replaceAll(".*Credential=([^,]*),.*", "$1").split("/");
    try {
      switch (scope[3]) {
        case "eks":
          eks(exchange, body);
          break;
        case "s3":
          s3(exchange, body);
          break;
        default:
          Map<String, String> parameters = parse(new String(body, StandardCharsets.UTF_8));
          query(exchange, scope[0], parameters.get("Action"), parameters);
      }
    } catch (AwsError error) {
      if (scope[3].equals("eks")) {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", error.code);
        respond(exchange, error.status, "application/json",
            objectMapper.writeValueAsString(Map.of("__type", error.code, "message", error.getMessage())));
      } else if (scope[3].equals("ec2")) {
        respond(exchange, error.status, "text/xml", "<Response><Errors><Error><Code>" + error.code + "</Code><Message>"
            + error.getMessage() + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>");
      } else if (scope[3].equals("s3")) {
        respond(exchange, error.status, "application/xml", "<Error><Code>" + error.code + "</Code><Message>" + error.getMessage()
            + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
      } else {
        respond(exchange, error.status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + error.code
            + "</Code><Message>" + error.getMessage() + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
      }
    }
  }

  private void query(HttpExchange exchange, String accessKeyId, String action, Map<String, String> parameters) throws IOException {
    String result;
    String roleName = parameters.get("RoleName");
    String userName = parameters.get("UserName");
    String stackName = parameters.get("StackName");
    switch (action) {
      case "GetCallerIdentity":
        // The caller comes back as an IAM user named after its access key ID, with that key as
        // UserId; STS gives the key owner's name and unique ID instead.
        result = "<Arn>arn:aws:iam::" + account + ":user/" + accessKeyId + "</Arn><UserId>" + accessKeyId + "</UserId><Account>" + account + "</Account>";
        break;
      case "CreateRole":
        // No AssumeRolePolicyDocument is read or needed here, though IAM requires one for
        // CreateRole.
        if (rolePolicies.putIfAbsent(roleName, ConcurrentHashMap.newKeySet()) != null) {
          throw new AwsError(409, "EntityAlreadyExists", "Role with name " + roleName + " already exists.");
        }
        result = role(roleName);
        break;
      case "GetRole":
        role(roleName, rolePolicies);
        result = role(roleName);
        break;
      case "AttachRolePolicy":
        // Any PolicyArn is attached unchecked, where IAM answers NoSuchEntity for a policy that
        // does not exist.
        role(roleName, rolePolicies).add(parameters.get("PolicyArn"));
        result = "";
        break;
      case "ListAttachedRolePolicies":
        result = "<AttachedPolicies>" + role(roleName, rolePolicies).stream().map(arn -> "<member><PolicyName>"
            + arn.substring(arn.lastIndexOf('/') + 1) + "</PolicyName><PolicyArn>" + arn + "</PolicyArn></member>").collect(Collectors.joining())
            + "</AttachedPolicies><IsTruncated>false</IsTruncated>";
        break;
      case "DetachRolePolicy":
        // Detaching a policy that is not attached succeeds here; IAM answers NoSuchEntity.
        role(roleName, rolePolicies).remove(parameters.get("PolicyArn"));
        result = "";
        break;
      case "DeleteRole":
        if (!role(roleName, rolePolicies).isEmpty()) {
          throw new AwsError(409, "DeleteConflict", "Cannot delete entity, must detach all policies first.");
        }
        rolePolicies.remove(roleName);
        result = "";
        break;
      case "CreateUser":
        if (userAccessKeys.putIfAbsent(userName, new ConcurrentHashMap<>()) != null) {
          throw new AwsError(409, "EntityAlreadyExists", "User with name " + userName + " already exists.");
        }
        result = user(userName);
        break;
      case "GetUser":
        user(userName, userAccessKeys);
        result = user(userName);
        break;
      case "CreateAccessKey":
        // Keys are issued without limit, while IAM refuses a third access key for a user with
        // LimitExceeded.
        String newAccessKeyId = "AKIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String secretAccessKey = UUID.randomUUID().toString().replace("-", "");
        user(userName, userAccessKeys).put(newAccessKeyId, secretAccessKey);
        result = "<AccessKey><UserName>" + userName + "</UserName><AccessKeyId>" + newAccessKeyId + "</AccessKeyId><Status>Active</Status>"
            + "<SecretAccessKey>" + secretAccessKey + "</SecretAccessKey></AccessKey>";
        break;
      case "ListAccessKeys":
        result = "<AccessKeyMetadata>" + user(userName, userAccessKeys).keySet().stream().map(key -> "<member><UserName>" + userName
            + "</UserName><AccessKeyId>" + key + "</AccessKeyId><Status>Active</Status></member>").collect(Collectors.joining())
            + "</AccessKeyMetadata><IsTruncated>false</IsTruncated>";
        break;
      case "DeleteAccessKey":
        // An unknown AccessKeyId is dropped silently, where IAM answers NoSuchEntity.
        user(userName, userAccessKeys).remove(parameters.get("AccessKeyId"));
        result = "";
        break;
      case "DeleteUser":
        if (!user(userName, userAccessKeys).isEmpty()) {
          throw new AwsError(409, "DeleteConflict", "Cannot delete entity, must delete access keys first.");
        }
        userAccessKeys.remove(userName);
        result = "";
        break;
      case "CreateStack":
      case "UpdateStack":
        if (action.equals("CreateStack") == stackStatuses.containsKey(stackName)) {
          throw new AwsError(400, action.equals("CreateStack") ? "AlreadyExistsException" : "ValidationError",
              action.equals("CreateStack") ? "Stack [" + stackName + "] already exists" : "Stack with id " + stackName + " does not exist");
        }
        // The template is never read and the parameters are replaced whole. An update with
        // unchanged parameters succeeds here, where CloudFormation rejects it as a ValidationError
        // with no updates to perform.
        Map<String, String> stack = new HashMap<>();
        for (int i = 1; parameters.containsKey("Parameters.member." + i + ".ParameterKey"); i++) {
          stack.put(parameters.get("Parameters.member." + i + ".ParameterKey"), parameters.getOrDefault("Parameters.member." + i + ".ParameterValue", ""));
        }
        stackParameters.put(stackName, stack);
        stackStatuses.put(stackName, action.equals("CreateStack") ? "CREATE_COMPLETE" : "UPDATE_COMPLETE");
        result = "<StackId>" + stackId(stackName) + "</StackId>";
        break;
      case "DescribeStacks":
        result = "<Stacks><member><StackName>" + stackName + "</StackName><StackId>" + stackId(stackName) + "</StackId><StackStatus>"
            + stack(stackName) + "</StackStatus><Outputs>" + outputs(stackName) + "</Outputs></member></Stacks>";
        break;
      case "DescribeStackResource":
        stack(stackName);
        result = "<StackResourceDetail><StackName>" + stackName + "</StackName><LogicalResourceId>" + parameters.get("LogicalResourceId")
            + "</LogicalResourceId><PhysicalResourceId>" + securityGroupId(stackName) + "</PhysicalResourceId>"
            + "<ResourceType>AWS::EC2::SecurityGroup</ResourceType><ResourceStatus>CREATE_COMPLETE</ResourceStatus></StackResourceDetail>";
        break;
      case "DeleteStack":
        // The stack's resources, its security group among them, go with it.
        stackStatuses.remove(stackName);
        stackParameters.remove(stackName);
        securityGroupRules.remove(securityGroupId(stackName));
        result = "";
        break;
      case "AuthorizeSecurityGroupIngress":
      case "RevokeSecurityGroupIngress":
        // Rules are stored for any GroupId, even one no stack made, where EC2 answers
        // InvalidGroup.NotFound.
        Set<String> rules = securityGroupRules.computeIfAbsent(parameters.get("GroupId"), id -> ConcurrentHashMap.newKeySet());
        Set<String> requested = rules(parameters);
        if (action.startsWith("Authorize")) {
          if (requested.stream().anyMatch(rules::contains)) {
            throw new AwsError(400, "InvalidPermission.Duplicate", "the specified rule already exists");
          }
          rules.addAll(requested);
        } else {
          if (!rules.containsAll(requested)) {
            throw new AwsError(400, "InvalidPermission.NotFound", "The specified rule does not exist in this security group.");
          }
          rules.removeAll(requested);
        }
        // A group left with no rules vanishes from resources(), though an EC2 security group
        // outlives its rules.
        if (rules.isEmpty()) {
          securityGroupRules.remove(parameters.get("GroupId"));
        }
        respond(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>"
            + UUID.randomUUID() + "</requestId><return>true</return></" + action + "Response>");
        return;
      default:
        throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
    }
    respond(exchange, 200, "text/xml", "<" + action + "Response xmlns=\"" + iamNamespace + "\">"
        + (result.isEmpty() ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
        + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
  }

  /**
   * A VPC stack gives the network of the cluster; a workers stack (one with a NodeGroupName) gives
   * the role of its nodes.
   */
  private String outputs(String stackName) {
    if (stackParameters.get(stackName).containsKey("NodeGroupName")) {
      return output("NodeInstanceRole", "arn:aws:iam::" + account + ":role/" + stackName + "-NodeInstanceRole");
    }
    return output("SecurityGroups", securityGroupId(stackName)) + output("SubnetIds", "subnet-" + stackName + "-a,subnet-" + stackName + "-b")
        + output("VpcId", "vpc-" + stackName);
  }

  private String output(String key, String value) {
    return "<member><OutputKey>" + key + "</OutputKey><OutputValue>" + value + "</OutputValue></member>";
  }

  private String securityGroupId(String stackName) {
    return "sg-" + stackName;
  }

  private String stackId(String stackName) {
    return "arn:aws:cloudformation:us-east-1:" + account + ":stack/" + stackName + "/" + UUID.nameUUIDFromBytes(stackName.getBytes());
  }

  private String stack(String stackName) {
    String status = stackStatuses.get(stackName);
    if (status == null) {
      throw new AwsError(400, "ValidationError", "Stack with id " + stackName + " does not exist");
    }
    return status;
  }

  private Set<String> rules(Map<String, String> parameters) {
    Set<String> rules = new HashSet<>();
    for (int i = 1; parameters.containsKey("IpPermissions." + i + ".IpProtocol"); i++) {
      String permission = parameters.get("IpPermissions." + i + ".IpProtocol") + (parameters.containsKey("IpPermissions." + i + ".FromPort")
          ? " " + parameters.get("IpPermissions." + i + ".FromPort") + "-" + parameters.get("IpPermissions." + i + ".ToPort") : "");
      for (int j = 1; parameters.containsKey("IpPermissions." + i + ".IpRanges." + j + ".CidrIp"); j++) {
        rules.add(permission + " " + parameters.get("IpPermissions." + i + ".IpRanges." + j + ".CidrIp"));
      }
    }
    return rules;
  }

  private String role(String roleName) {
    return "<Role><Path>/</Path><RoleName>" + roleName + "</RoleName><RoleId>" + UUID.nameUUIDFromBytes(roleName.getBytes())
        + "</RoleId><Arn>arn:aws:iam::" + account + ":role/" + roleName + "</Arn></Role>";
  }

  private String user(String userName) {
    return "<User><Path>/</Path><UserName>" + userName + "</UserName><UserId>" + UUID.nameUUIDFromBytes(userName.getBytes())
        + "</UserId><Arn>arn:aws:iam::" + account + ":user/" + userName + "</Arn></User>";
  }

  private <T> T role(String roleName, Map<String, T> roles) {
    T role = roles.get(roleName);
    if (role == null) {
      throw new AwsError(404, "NoSuchEntity", "The role with name " + roleName + " cannot be found.");
    }
    return role;
  }

  private <T> T user(String userName, Map<String, T> users) {
    T user = users.get(userName);
    if (user == null) {
      throw new AwsError(404, "NoSuchEntity", "The user with name " + userName + " cannot be found.");
    }
    return user;
  }

  @SuppressWarnings("unchecked")
  private void eks(HttpExchange exchange, byte[] body) throws IOException {
    String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
    String method = exchange.getRequestMethod();
    Map<String, Object> cluster;
    if (method.equals("POST") && path.length == 1) {
      Map<String, Object> request = objectMapper.readValue(body, Map.class);
      String name = (String) request.get("name");
      cluster = new HashMap<>();
      cluster.put("name", name);
      cluster.put("arn", "arn:aws:eks:us-east-1:" + account + ":cluster/" + name);
      cluster.put("roleArn", request.get("roleArn"));
      cluster.put("resourcesVpcConfig", request.get("resourcesVpcConfig"));
      cluster.put("status", "ACTIVE");
      cluster.put("endpoint", clusterEndpoint);
      cluster.put("certificateAuthority", Map.of("data", Base64.getEncoder().encodeToString(StubsTls.certificatePem().getBytes(StandardCharsets.UTF_8))));
      if (clusters.putIfAbsent(name, cluster) != null) {
        throw new AwsError(409, "ResourceInUseException", "Cluster already exists with name: " + name);
      }
    } else {
      cluster = clusters.get(path[1]);
      if (cluster == null) {
        throw new AwsError(404, "ResourceNotFoundException", "No cluster found for name: " + path[1] + ".");
      }
      // The deleted cluster is returned still ACTIVE and is gone at once; EKS answers with status
      // DELETING and removes the cluster later.
      if (method.equals("DELETE")) {
        clusters.remove(path[1]);
      }
    }
    respond(exchange, 200, "application/json", objectMapper.writeValueAsString(Map.of("cluster", cluster)));
  }

  private void s3(HttpExchange exchange, byte[] body) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
    String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : "";
    String bucketName = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
    String key = path.contains("/") ? path.substring(path.indexOf('/') + 1) : "";
    String method = exchange.getRequestMethod();
    if (method.equals("PUT") && key.isEmpty() && !query.contains("policy")) {
      if (buckets.putIfAbsent(bucketName, new ConcurrentHashMap<>()) != null) {
        throw new AwsError(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
      }
      exchange.getResponseHeaders().set("Location", "/" + bucketName);
      respond(exchange, 200, "application/xml", "");
      return;
    }
    Map<String, byte[]> objects = buckets.get(bucketName);
    if (objects == null) {
      throw new AwsError(404, "NoSuchBucket", "The specified bucket does not exist");
    }
    if (method.equals("PUT") && key.isEmpty()) {
      bucketPolicies.put(bucketName, new String(body, StandardCharsets.UTF_8));
      respond(exchange, 204, "application/xml", "");
    } else if (method.equals("PUT")) {
      // No ETag header is sent back, unlike S3, which returns one for each stored object.
      objects.put(key, body);
      respond(exchange, 200, "application/xml", "");
    } else if (method.equals("GET") && key.isEmpty()) {
      // Keys come in map order, and prefix, max-keys and list-type are ignored; S3 sorts keys and
      // honours those parameters.
      respond(exchange, 200, "application/xml", "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>" + bucketName
          + "</Name><Prefix></Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
          + objects.entrySet().stream().map(object -> "<Contents><Key>" + object.getKey() + "</Key><Size>" + object.getValue().length
          + "</Size><StorageClass>STANDARD</StorageClass></Contents>").collect(Collectors.joining()) + "</ListBucketResult>");
    } else if (method.equals("DELETE") && !key.isEmpty()) {
      objects.remove(key);
      respond(exchange, 204, "application/xml", "");
    } else if (method.equals("DELETE")) {
      if (!objects.isEmpty()) {
        throw new AwsError(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
      }
      buckets.remove(bucketName);
      bucketPolicies.remove(bucketName);
      respond(exchange, 204, "application/xml", "");
    } else {
      // Any other call, including a GET of an object, gets an empty 200, where S3 would return the
      // stored bytes.
      respond(exchange, 200, "application/xml", "");
    }
  }

  private Map<String, String> parse(String form) {
    Map<String, String> parameters = new HashMap<>();
    for (String pair : form.split("&")) {
      String[] parts = pair.split("=", 2);
      parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return parameters;
  }

  private void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream outputStream = exchange.getResponseBody()) {
      outputStream.write(bytes);
    }
  }

  /**
   * An error of a call, answered in the form of the service it was made to.
   */
  private static class AwsError extends RuntimeException {
    private final int status;
    private final String code;

    AwsError(int status, String code, String message) {
      super(message);
      this.status = status;
      this.code = code;
    }
  }
}
