package com.torsarex.bdl.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Cloud REST APIs the GKE provider calls, on one HTTPS server that the
 * googleapis names resolve to: the OAuth token endpoint, storage (buckets, their IAM policy,
 * objects), IAM (service accounts and their keys, a key being a usable key file with its own RSA
 * key) and compute (firewalls). State is kept in memory.
 */
public class GoogleCloudStub {

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final HttpServer server;

  private final Map<String, Map<String, Object>> buckets = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> bucketPolicies = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> serviceAccounts = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> firewalls = new ConcurrentHashMap<>();

  public GoogleCloudStub(String host, int port) throws Exception {
    server = StubsTls.httpsServer(host, port, this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * What the stand-in holds, by kind: buckets, service accounts (by email) and firewalls.
   */
  public Map<String, Set<String>> resources() {
    Map<String, Set<String>> resources = new TreeMap<>();
    resources.put("buckets", buckets.keySet());
    resources.put("serviceAccounts", serviceAccounts.keySet());
    resources.put("firewalls", firewalls.keySet());
    return resources;
  }

  /**
   * A firewall as compute returned it, or null.
   */
  public Map<String, Object> firewall(String name) {
    return firewalls.get(name);
  }

  @SuppressWarnings("unchecked")
  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
    byte[] body = exchange.getRequestBody().readAllBytes();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
    }
    try {
      if (path[path.length - 1].equals("token")) {
        respond(exchange, 200, Map.of("access_token", "stub-token-" + UUID.randomUUID(), "token_type", "Bearer", "expires_in", 3600));
      } else if (path[0].equals("storage")) {
        storage(exchange, method, path, body);
      } else if (path[0].equals("v1") && path[1].equals("projects")) {
        iam(exchange, method, path, body);
      } else if (path[0].equals("compute")) {
        // compute/v1/projects/PROJECT/global/firewalls[/NAME]
        String name = path.length > 6 ? path[6] : null;
        if (method.equals("POST")) {
          Map<String, Object> firewall = objectMapper.readValue(body, Map.class);
          if (firewalls.putIfAbsent((String) firewall.get("name"), firewall) != null) {
            throw new GoogleError(409, "alreadyExists", "The resource 'firewalls/" + firewall.get("name") + "' already exists");
          }
        } else if (method.equals("PUT") || method.equals("DELETE")) {
          // An update may rename the firewall: the body carries the new name.
          found(firewalls, name, "The resource 'firewalls/" + name + "' was not found");
          firewalls.remove(name);
          if (method.equals("PUT")) {
            Map<String, Object> firewall = objectMapper.readValue(body, Map.class);
            firewalls.put((String) firewall.get("name"), firewall);
          }
        } else {
          respond(exchange, 200, found(firewalls, name, "The resource 'firewalls/" + name + "' was not found"));
          return;
        }
        respond(exchange, 200, Map.of("kind", "compute#operation", "name", "operation-" + UUID.randomUUID(), "status", "DONE"));
      } else {
        throw new GoogleError(404, "notFound", "Not Found");
      }
    } catch (GoogleError error) {
      respond(exchange, error.status, Map.of("error", Map.of("code", error.status, "message", error.getMessage(),
          "errors", List.of(Map.of("domain", "global", "reason", error.reason, "message", error.getMessage())))));
    } catch (Exception ex) {
      respond(exchange, 500, Map.of("error", Map.of("code", 500, "message", String.valueOf(ex.getMessage()))));
    }
  }

  /**
   * storage/v1/b[/BUCKET[/iam | /o[/OBJECT]]]
   */
  @SuppressWarnings("unchecked")
  private void storage(HttpExchange exchange, String method, String[] path, byte[] body) throws IOException {
    if (path.length == 3 && method.equals("POST")) {
      Map<String, Object> bucket = new HashMap<>(objectMapper.readValue(body, Map.class));
      String name = (String) bucket.get("name");
      bucket.put("kind", "storage#bucket");
      bucket.put("id", name);
      if (buckets.putIfAbsent(name, bucket) != null) {
        throw new GoogleError(409, "conflict", "You already own this bucket. Please select another name.");
      }
      bucketPolicies.put(name, new HashMap<>(Map.of("kind", "storage#policy", "resourceId", "projects/_/buckets/" + name,
          "version", 1, "etag", "CAE=", "bindings", new ArrayList<>())));
      respond(exchange, 200, bucket);
      return;
    }
    String name = path[3];
    found(buckets, name, "The specified bucket does not exist.");
    if (path.length == 5 && path[4].equals("iam")) {
      if (method.equals("PUT")) {
        bucketPolicies.put(name, objectMapper.readValue(body, Map.class));
      }
      respond(exchange, 200, bucketPolicies.get(name));
    } else if (path.length == 5 && path[4].equals("o")) {
      // The stand-in's buckets are made empty and nothing is uploaded to them.
      respond(exchange, 200, Map.of("kind", "storage#objects", "items", new ArrayList<>()));
    } else if (path.length == 4 && method.equals("DELETE")) {
      buckets.remove(name);
      bucketPolicies.remove(name);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    } else {
      respond(exchange, 200, buckets.get(name));
    }
  }

  /**
   * v1/projects/PROJECT/serviceAccounts[/EMAIL[/keys]]
   */
  @SuppressWarnings("unchecked")
  private void iam(HttpExchange exchange, String method, String[] path, byte[] body) throws Exception {
    if (path.length == 4) {
      Map<String, Object> request = objectMapper.readValue(body, Map.class);
      String email = request.get("accountId") + "@" + path[2] + ".iam.gserviceaccount.com";
      Map<String, Object> serviceAccount = new HashMap<>((Map<String, Object>) request.get("serviceAccount"));
      serviceAccount.put("name", "projects/" + path[2] + "/serviceAccounts/" + email);
      serviceAccount.put("projectId", path[2]);
      serviceAccount.put("email", email);
      serviceAccount.put("uniqueId", String.valueOf(Math.abs(email.hashCode())));
      if (serviceAccounts.putIfAbsent(email, serviceAccount) != null) {
        throw new GoogleError(409, "alreadyExists", "Service account " + request.get("accountId") + " already exists within project projects/" + path[2] + ".");
      }
      respond(exchange, 200, serviceAccount);
      return;
    }
    String email = path[4];
    Map<String, Object> serviceAccount = found(serviceAccounts, email, "Service account projects/" + path[2] + "/serviceAccounts/" + email + " not found.");
    if (method.equals("DELETE")) {
      serviceAccounts.remove(email);
      respond(exchange, 200, Map.of());
    } else if (path.length == 6 && path[5].equals("keys")) {
      respond(exchange, 200, Map.of("name", serviceAccount.get("name") + "/keys/" + UUID.randomUUID(),
          "privateKeyType", "TYPE_GOOGLE_CREDENTIALS_FILE",
          "privateKeyData", Base64.getEncoder().encodeToString(keyFile((String) serviceAccount.get("projectId"), email).getBytes(StandardCharsets.UTF_8))));
    } else {
      respond(exchange, 200, serviceAccount);
    }
  }

  /**
   * A service account key file with a new RSA key of its own.
   */
  private String keyFile(String projectId, String email) throws Exception {
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    keyPairGenerator.initialize(2048);
    String privateKey = "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyPairGenerator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n";
    Map<String, Object> keyFile = new HashMap<>();
    keyFile.put("type", "service_account");
    keyFile.put("project_id", projectId);
    keyFile.put("private_key_id", UUID.randomUUID().toString());
    keyFile.put("private_key", privateKey);
    keyFile.put("client_email", email);
    keyFile.put("client_id", String.valueOf(Math.abs(email.hashCode())));
    keyFile.put("token_uri", "https://oauth2.googleapis.com/token");
    return objectMapper.writeValueAsString(keyFile);
  }

  private <T> T found(Map<String, T> map, String key, String message) {
    T value = key != null ? map.get(key) : null;
    if (value == null) {
      throw new GoogleError(404, "notFound", message);
    }
    return value;
  }

  private void respond(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = objectMapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream outputStream = exchange.getResponseBody()) {
      outputStream.write(bytes);
    }
  }

  /**
   * An error of a call, answered in the JSON error form of the Google APIs.
   */
  private static class GoogleError extends RuntimeException {
    private final int status;
    private final String reason;

    GoogleError(int status, String reason, String message) {
      super(message);
      this.status = status;
      this.reason = reason;
    }
  }
}
