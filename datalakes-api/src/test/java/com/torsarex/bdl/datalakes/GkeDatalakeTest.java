/*
 * Runs GKE datalakes through create, firewall changes, node-count change and delete against the
 * Google Cloud and cluster-manager stubs. createRunning is overridden to use the my-gcp
 * credential, an allow-web rule and three 4-core nodes in europe-west1-b, and it waits through
 * that credential. The create test also checks that the Google client threads started for the lake
 * wind down afterwards.
 */
package com.torsarex.bdl.datalakes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.stubs.ClusterManagerStub;
import com.torsarex.bdl.stubs.GoogleCloudStub;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * The jobs of the service for GKE datalakes, on the Google Cloud stand-ins.
 */
class GkeDatalakeTest extends StandInsTestBase {

  /**
   * Every node gets 15.0 GB, so the RAM total is nodeCount × 15.0, for example 3 nodes give 45.0.
   */
  static Map<String, Object> gkeConfiguration(String zone, int nodeCount, int coresPerNode) {
    return Map.of("infrastructureProvider", "GKEConfiguration", "zone", zone, "nodeCount", nodeCount,
        "numberOfCoresPerNode", coresPerNode, "gbOfRamPerNode", 15.0);
  }

  Datalake createRunning(String name) throws Exception {
    assertEquals(200, call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", Map.of("name", name, "credentialsName", "my-gcp",
        "firewallRules", List.of(Map.of("name", "allow-web", "description", "web", "protocol", "tcp", "ports", "443", "ips", "1.2.3.4/32")),
        "infrastructureProviderConfiguration", gkeConfiguration("europe-west1-b", 3, 4))).getStatusCodeValue());
    return waitFor("my-gcp", name, datalake -> datalake != null && "running".equals(datalake.getStatus()));
  }

  GoogleCloudStub google() {
    return stubsContext.getBean(GoogleCloudStub.class);
  }

  /**
   * The executor threads of the Google clients; a cluster manager client that is not closed keeps its own.
   */
  static long clientThreads() {
    // Counts live threads whose names start with Gax-, so comparing counts before and after an
    // operation shows whether clients left threads behind.
    return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Gax-")).count();
  }

  @Test
  void createRunsAllStagesUntilRunning() throws Exception {
    // Taken before create so only threads started since then can push the count higher.
    long clientThreads = clientThreads();
    Datalake datalake = createRunning("gke-create");

    // 3 nodes × 4 cores = 12 cores and 3 × 15.0 = 45.0 GB.
    assertEquals(12, datalake.getTotalNumberOfCores());
    assertEquals(45.0, datalake.getTotalGbOfRam());
    // The cluster is keyed project/zone/lake, the bucket is shared-<lake>, and the service account
    // is sb-<lake>. The firewalls are datalake-<lake> plus dl-<lake>-<rule> for each client rule.
    assertTrue(stubsContext.getBean(ClusterManagerStub.class).clusters().contains("my-project/europe-west1-b/gke-create"));
    assertTrue(google().resources().get("buckets").contains("shared-gke-create"));
    assertTrue(google().resources().get("serviceAccounts").contains("sb-gke-create@my-project.iam.gserviceaccount.com"));
    assertTrue(google().resources().get("firewalls").containsAll(List.of("datalake-gke-create", "dl-gke-create-allow-web")));

    assertEquals("https://127.0.0.1:8443", datalakesInternalApiClient.getKubeConfig("gke-create").getCluster("gke-create").getClusterInfo().getServer());
    Map<String, Object> sharedBucket = call(HttpMethod.GET, "/api/v1/datalakes/gke-create/sharedBucketInformation", "owner-key", null).getBody();
    assertEquals("gs://shared-gke-create", sharedBucket.get("bucketUri"));
    assertEquals("GKEJSONCredentials", ((Map) sharedBucket.get("credential")).get("credentialsType"));
    // Polls up to 50 times, 100 ms apart, for the thread count to fall back to the baseline before
    // asserting.
    for (int i = 0; i < 50 && clientThreads() > clientThreads; i++) {
      Thread.sleep(100);
    }
    assertTrue(clientThreads() <= clientThreads);
  }

  @Test
  void firewallRuleIsAddedUpdatedInPlaceAndDeleted() throws Exception {
    createRunning("gke-firewall");
    String rules = "/api/v1/datalakes/gke-firewall/firewallRules";

    call(HttpMethod.POST, rules, "owner-key", Map.of("name", "allow-dns", "description", "dns", "protocol", "udp", "ports", "all", "ips", "5.6.7.8/32"));
    // Ports "all" sends no ports list, which allows every port.
    assertEquals(List.of(Map.of("IPProtocol", "udp")), google().firewall("dl-gke-firewall-allow-dns").get("allowed"));
    // Client rules are created as ingress rules.
    assertEquals("INGRESS", google().firewall("dl-gke-firewall-allow-dns").get("direction"));
    // An update that renames the rule replaces dl-gke-firewall-allow-dns with
    // dl-gke-firewall-allow-dns-two, now limited to port 53.
    call(HttpMethod.PUT, rules + "/allow-dns", "owner-key", Map.of("name", "allow-dns-two", "description", "dns", "protocol", "udp", "ports", "53", "ips", "5.6.7.8/32"));
    assertNull(google().firewall("dl-gke-firewall-allow-dns"));
    assertEquals(List.of(Map.of("IPProtocol", "udp", "ports", List.of("53"))), google().firewall("dl-gke-firewall-allow-dns-two").get("allowed"));
    assertEquals("INGRESS", google().firewall("dl-gke-firewall-allow-dns-two").get("direction"));
    assertEquals(200, call(HttpMethod.DELETE, rules + "/allow-dns-two", "owner-key", null).getStatusCodeValue());
    assertFalse(google().resources().get("firewalls").contains("dl-gke-firewall-allow-dns-two"));
  }

  @Test
  void changeOfNodeCountUpdatesTotalsAndOtherChangesAreRefused() throws Exception {
    createRunning("gke-change");
    String path = "/api/v1/datalakes/gke-change/infrastructureProviderConfiguration";

    // Each refusal tests one field in turn: a new zone, then more cores per node, then an
    // unchanged count; only a pure count change starts ongoing_change.
    assertEquals("Zone needs to be kept the same", call(HttpMethod.PUT, path, "owner-key", gkeConfiguration("europe-west1-c", 5, 4)).getBody().get("message"));
    assertEquals("Node configuration cannot be changed.", call(HttpMethod.PUT, path, "owner-key", gkeConfiguration("europe-west1-b", 5, 8)).getBody().get("message"));
    assertEquals("Node count isn't changing, change isn't needed.", call(HttpMethod.PUT, path, "owner-key", gkeConfiguration("europe-west1-b", 3, 4)).getBody().get("message"));
    assertEquals("ongoing_change", call(HttpMethod.PUT, path, "owner-key", gkeConfiguration("europe-west1-b", 5, 4)).getBody().get("status"));
    Datalake datalake = waitFor("my-gcp", "gke-change", found -> "running".equals(found.getStatus()));
    // Totals scale with the count: 5 × 4 = 20 cores and 5 × 15.0 = 75.0 GB.
    assertEquals(20, datalake.getTotalNumberOfCores());
    assertEquals(75.0, datalake.getTotalGbOfRam());
  }

  @Test
  void deleteRunsUntilTheStandInHoldsNothingOfTheDatalake() throws Exception {
    createRunning("gke-delete");
    // A shared bucket that is already gone counts as deleted.
    rest.delete("https://127.0.0.1/storage/v1/b/shared-gke-delete");

    // Delete still finishes with the bucket already gone, and afterwards neither stub holds a name
    // containing the lake name.
    assertEquals("deleting", call(HttpMethod.DELETE, "/api/v1/datalakes/gke-delete", "owner-key", null).getBody().get("status"));
    waitFor("my-gcp", "gke-delete", datalake -> datalake == null);
    google().resources().values().forEach(names -> assertTrue(names.stream().noneMatch(name -> name.contains("gke-delete")), names.toString()));
    assertTrue(stubsContext.getBean(ClusterManagerStub.class).clusters().stream().noneMatch(name -> name.contains("gke-delete")));
  }
}
