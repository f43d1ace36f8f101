/*
 * Runs EKS datalakes through create, firewall changes, node-count change and delete against the
 * AWS stub, checking the stub's resource sets and security-group rules after each step.
 * createRunning is overridden so each lake uses the my-aws credential, an allow-web rule on port
 * 443 and three p2.xlarge nodes in us-east-1. It then waits through that credential.
 */
package com.torsarex.bdl.datalakes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.stubs.AwsStub;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The jobs of the service for EKS datalakes, on the AWS stand-in.
 */
class EksDatalakeTest extends StandInsTestBase {

  /**
   * Builds the provider configuration JSON; the change test varies region, node count and instance
   * type one at a time.
   */
  static Map<String, Object> eksConfiguration(String region, int nodeCount, String nodeInstanceType) {
    return Map.of("infrastructureProvider", "EKSConfiguration", "region", region, "sshKeyName", "my-key",
        "nodeCount", nodeCount, "nodeInstanceType", nodeInstanceType);
  }

  Datalake createRunning(String name) throws Exception {
    assertEquals(200, call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", Map.of("name", name, "credentialsName", "my-aws",
        "firewallRules", List.of(Map.of("name", "allow-web", "description", "web", "protocol", "tcp", "ports", "443", "ips", "1.2.3.4/32")),
        "infrastructureProviderConfiguration", eksConfiguration("us-east-1", 3, "p2.xlarge"))).getStatusCodeValue());
    // waitFor is given my-aws because lakes are looked up by the credential they were created
    // with.
    return waitFor("my-aws", name, datalake -> datalake != null && "running".equals(datalake.getStatus()));
  }

  /**
   * Rules of the worker security group sg-<lake>-workers as strings of protocol, port range and
   * source range, for example tcp 443-443 for a rule on port 443.
   */
  Set<String> securityGroupRules(String name) {
    return stubsContext.getBean(AwsStub.class).securityGroupRules("sg-" + name + "-workers");
  }

  @Test
  void createRunsAllStagesUntilRunning() throws Exception {
    Datalake datalake = createRunning("eks-create");

    // Three p2.xlarge nodes give 12 cores and 183.0 GB, so 4 cores and 61 GB per node.
    assertEquals(12, datalake.getTotalNumberOfCores());
    assertEquals(183.0, datalake.getTotalGbOfRam());
    Map<String, Set<String>> resources = stubsContext.getBean(AwsStub.class).resources();
    assertTrue(resources.get("clusters").contains("eks-create-cluster"));
    assertTrue(resources.get("buckets").contains("bdl-shared-eks-create"));
    // The internal rule from ipsForFirewall, for all protocols, and the client's rule.
    assertEquals(Set.of("-1 10.0.0.0/16", "tcp 443-443 1.2.3.4/32"), securityGroupRules("eks-create"));
    // Every EKS cluster of the stand-in is the one Kubernetes stand-in, so aws-auth is the first one made.
    assertTrue(rest.getForObject(kubernetes + "/api/v1/namespaces/kube-system/configmaps/aws-auth", String.class)
        .contains("-workers-NodeInstanceRole"));
    assertTrue(rest.getForObject(kubernetes + "/apis/storage.k8s.io/v1/storageclasses", String.class).contains("sc1"));

    // The kubeconfig's cluster entry is named <lake>-cluster and points at the stub's server.
    assertEquals("https://127.0.0.1:8443", datalakesInternalApiClient.getKubeConfig("eks-create").getCluster("eks-create-cluster").getClusterInfo().getServer());
    Map<String, Object> sharedBucket = call(HttpMethod.GET, "/api/v1/datalakes/eks-create/sharedBucketInformation", "owner-key", null).getBody();
    // The bucket URI is the S3 host plus bdl-shared-<lake>, and the credential returned is of type
    // EKSCredentials.
    assertEquals("http://s3.amazonaws.com/bdl-shared-eks-create", sharedBucket.get("bucketUri"));
    assertEquals("EKSCredentials", ((Map) sharedBucket.get("credential")).get("credentialsType"));
  }

  @Test
  void firewallRuleOnAllPortsIsAddedAndDeletedButNotUpdated() throws Exception {
    createRunning("eks-firewall");
    Map<String, String> rule = Map.of("name", "allow-dns", "description", "dns", "protocol", "udp", "ports", "all", "ips", "5.6.7.8/32");

    // Ports all is stored as the range 0-65535 in the rule string checked next.
    assertEquals(200, call(HttpMethod.POST, "/api/v1/datalakes/eks-firewall/firewallRules", "owner-key", rule).getStatusCodeValue());
    assertTrue(securityGroupRules("eks-firewall").contains("udp 0-65535 5.6.7.8/32"));
    // Updates are refused for EKS, so changing a rule takes a delete and a create.
    assertEquals("Amazon doesn't allow the update of a firewall rule in place. Please delete the old rule and create the new one instead.",
        call(HttpMethod.PUT, "/api/v1/datalakes/eks-firewall/firewallRules/allow-dns", "owner-key", rule).getBody().get("message"));
    assertEquals(200, call(HttpMethod.DELETE, "/api/v1/datalakes/eks-firewall/firewallRules/allow-dns", "owner-key", null).getStatusCodeValue());
    assertFalse(securityGroupRules("eks-firewall").contains("udp 0-65535 5.6.7.8/32"));
  }

  @Test
  void changeOfNodeCountUpdatesTotalsAndOtherChangesAreRefused() throws Exception {
    createRunning("eks-change");
    String path = "/api/v1/datalakes/eks-change/infrastructureProviderConfiguration";

    // Each refusal tests one field in turn: a new region, then a new instance type, then an
    // unchanged count; only a pure count change starts ongoing_change.
    assertEquals("Region needs to be kept the same", call(HttpMethod.PUT, path, "owner-key", eksConfiguration("eu-west-1", 5, "p2.xlarge")).getBody().get("message"));
    assertEquals("Node configuration cannot be changed.", call(HttpMethod.PUT, path, "owner-key", eksConfiguration("us-east-1", 5, "m5.large")).getBody().get("message"));
    assertEquals("Node count isn't changing, change isn't needed.", call(HttpMethod.PUT, path, "owner-key", eksConfiguration("us-east-1", 3, "p2.xlarge")).getBody().get("message"));
    assertEquals("ongoing_change", call(HttpMethod.PUT, path, "owner-key", eksConfiguration("us-east-1", 5, "p2.xlarge")).getBody().get("status"));
    Datalake datalake = waitFor("my-aws", "eks-change", found -> "running".equals(found.getStatus()));
    // Totals scale with the count: 5 × 4 = 20 cores and 5 × 61 = 305.0 GB.
    assertEquals(20, datalake.getTotalNumberOfCores());
    assertEquals(305.0, datalake.getTotalGbOfRam());
  }

  @Test
  void deleteRunsUntilTheStandInHoldsNothingOfTheDatalake() throws Exception {
    createRunning("eks-delete");

    assertEquals("deleting", call(HttpMethod.DELETE, "/api/v1/datalakes/eks-delete", "owner-key", null).getBody().get("status"));
    waitFor("my-aws", "eks-delete", datalake -> datalake == null);
    // After delete no stub resource name contains the lake name.
    stubsContext.getBean(AwsStub.class).resources().values()
        .forEach(names -> assertTrue(names.stream().noneMatch(name -> name.contains("eks-delete")), names.toString()));
    HttpHeaders vaultHeaders = new HttpHeaders();
    vaultHeaders.set("X-Vault-Token", "stubs-vault-token");
    // The vault secret holding the lake's shared-bucket credentials is gone too, so reading it
    // gives 404.
    assertEquals(404, rest.exchange(stubs + "/v1/secret/datalakes/sharedBucketCredentials/eks-delete", HttpMethod.GET,
        new HttpEntity<>(vaultHeaders), Map.class).getStatusCodeValue());
  }
}
