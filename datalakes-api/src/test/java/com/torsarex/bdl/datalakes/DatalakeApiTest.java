/*
 * Integration tests that drive the datalakes service over HTTP with API keys and through its
 * internal Feign client, using existing-cluster datalakes whose endpoint is the Kubernetes stub.
 * All tests share one running service and one stub context, so each test uses its own lake names.
 * Each test then polls with waitFor until the background operation reaches the awaited state.
 * Assertions read both the service's JSON answers and the Kubernetes stub's listings to check what
 * the stages created.
 */
package com.torsarex.bdl.datalakes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration.ExistingClusterConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.service.KafkaService;

import feign.FeignException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs of the service, run on an existing cluster (the Kubernetes stand-in).
 */
class DatalakeApiTest extends StandInsTestBase {

  /**
   * Injected so one test can swap its operations topic by reflection and restore it afterwards.
   */
  @Autowired
  KafkaService kafkaService;

  @Test
  void createRunsUntilRunningWithNamespacesAndAddons() throws Exception {
    Datalake datalake = createRunning("lake-create");

    // A finished operation leaves no current operation status on the lake.
    assertNull(datalake.getDatalakeCurrentOperationStatus());
    // The create stages made both namespaces, the tiller and helm-release-controller deployments
    // in bdl-system, and a tiller role in bdl-services.
    String namespaces = rest.getForObject(kubernetes + "/api/v1/namespaces", String.class);
    assertTrue(namespaces.contains("bdl-system") && namespaces.contains("bdl-services"));
    String deployments = rest.getForObject(kubernetes + "/apis/apps/v1/namespaces/bdl-system/deployments", String.class);
    assertTrue(deployments.contains("tiller") && deployments.contains("helm-release-controller"));
    assertTrue(rest.getForObject(kubernetes + "/apis/rbac.authorization.k8s.io/v1/namespaces/bdl-services/roles", String.class).contains("tiller"));
  }

  @Test
  void getHidesCredentialNameFromManagerAndListsBoth() throws Exception {
    createRunning("lake-get");
    // Adds a DatalakeManager permission for user 2 on this lake through the stub's permissions
    // API, which the manager-key calls below rely on.
    rest.postForObject(stubs + "/internal-api/v1/permissions", Map.of("userId", 2, "datalakeName", "lake-get", "userRole", "DatalakeManager"), Map.class);

    // The owner sees credentialsName while a manager gets it null, and the list answer files the
    // lake under ownedDatalakes or managedDatalakes depending on the caller.
    assertEquals("my-cluster", call(HttpMethod.GET, "/api/v1/datalakes/lake-get", "owner-key", null).getBody().get("credentialsName"));
    assertNull(call(HttpMethod.GET, "/api/v1/datalakes/lake-get", "manager-key", null).getBody().get("credentialsName"));
    assertTrue(call(HttpMethod.GET, "/api/v1/datalakes", "owner-key", null).getBody().get("ownedDatalakes").toString().contains("lake-get"));
    assertTrue(call(HttpMethod.GET, "/api/v1/datalakes", "manager-key", null).getBody().get("managedDatalakes").toString().contains("lake-get"));
  }

  @Test
  void deleteIsRefusedWhileProjectsExistElseRunsUntilTheRecordIsGone() throws Exception {
    createRunning("lake-projects");
    createRunning("lake-delete");
    // Registering a project in the stub for lake-projects makes its delete be refused.
    rest.postForObject(stubs + "/internal-api/v1/projects/lake-projects", Map.of("name", "proj1"), Map.class);

    // The lake with a project gets a message and stays, while the empty lake's delete answers with
    // status deleting.
    assertEquals("Cannot delete a datalake that has projects. Please delete the projects and try again.",
        call(HttpMethod.DELETE, "/api/v1/datalakes/lake-projects", "owner-key", null).getBody().get("message"));
    assertEquals("deleting", call(HttpMethod.DELETE, "/api/v1/datalakes/lake-delete", "owner-key", null).getBody().get("status"));
    // waitFor hands null to the predicate once the lake is no longer listed, which is how removal
    // is awaited.
    waitFor("lake-delete", datalake -> datalake == null);
    assertTrue(call(HttpMethod.GET, "/api/v1/datalakes", "owner-key", null).getBody().get("ownedDatalakes").toString().contains("lake-projects"));
    assertFalse(call(HttpMethod.GET, "/api/v1/datalakes", "owner-key", null).getBody().get("ownedDatalakes").toString().contains("lake-delete"));
  }

  @Test
  void changeOfConfigurationRunsUntilRunning() throws Exception {
    createRunning("lake-change");

    // The new endpoint is the same stub with a trailing slash, so the change stages still succeed
    // and the stored endpoint proves the new configuration took effect.
    ResponseEntity<Map> changed = call(HttpMethod.PUT, "/api/v1/datalakes/lake-change/infrastructureProviderConfiguration", "owner-key",
        Map.of("infrastructureProvider", "ExistingClusterConfiguration", "clusterEndpoint", kubernetes + "/"));
    assertEquals("ongoing_change", changed.getBody().get("status"));
    Datalake datalake = waitFor("lake-change", found -> "running".equals(found.getStatus()));
    assertEquals(kubernetes + "/", ((ExistingClusterConfiguration) datalake.getInfrastructureProviderConfiguration()).getClusterEndpoint());
  }

  @Test
  void firewallRulesAreRefusedOnAnExistingCluster() throws Exception {
    createRunning("lake-firewall");
    Map<String, String> rule = Map.of("name", "allow-ssh", "description", "ssh", "protocol", "tcp", "ports", "22", "ips", "1.2.3.4/32");

    assertEquals("Cannot create firewall rule for existing cluster",
        call(HttpMethod.POST, "/api/v1/datalakes/lake-firewall/firewallRules", "owner-key", rule).getBody().get("message"));
    assertEquals("Datalake doesn't have any firewall rules, create the rule instead of updating it.",
        call(HttpMethod.PUT, "/api/v1/datalakes/lake-firewall/firewallRules/allow-ssh", "owner-key", rule).getBody().get("message"));
    assertEquals("Datalake doesn't have any firewall rules.",
        call(HttpMethod.DELETE, "/api/v1/datalakes/lake-firewall/firewallRules/allow-ssh", "owner-key", null).getBody().get("message"));
  }

  @Test
  void failedStageIsMarkedAfterItsRetriesThenRetriedOrSkippedByAnAdmin() throws Exception {
    // Nothing listens on port 1, so the first Kubernetes stage, the third, fails every time.
    call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", existingClusterDatalake("lake-failed", "http://127.0.0.1:1"));
    // The lake is listed before its operation fails, so the predicate must accept only a non-null
    // lake.
    waitFor("lake-failed", datalake -> datalake != null && datalake.getDatalakeCurrentOperationStatus().getHasFailed());

    // A lake whose create operation has not finished refuses shared-bucket queries.
    assertEquals("Cannot get shared bucket information for datalakes which are creating or deleting.",
        call(HttpMethod.GET, "/api/v1/datalakes/lake-failed/sharedBucketInformation", "owner-key", null).getBody().get("message"));
    // retryOperation is an admin endpoint: the owner key is refused with a message and the admin
    // key gets 200.
    assertEquals("User not authorized.", call(HttpMethod.PUT, "/admin-api/v1/datalakes/lake-failed/retryOperation", "owner-key", null).getBody().get("message"));
    assertEquals(200, call(HttpMethod.PUT, "/admin-api/v1/datalakes/lake-failed/retryOperation", "admin-key", null).getStatusCodeValue());
    waitFor("lake-failed", datalake -> datalake.getDatalakeCurrentOperationStatus().getHasFailed());
    // The retried stage fails again, leaving currentStage at 3.
    assertEquals(3, datalakesInternalApiClient.get("lake-failed").getDatalakeCurrentOperationStatus().getCurrentStage());

    // skipStage moves the operation to stage 4, which also fails against the unreachable endpoint.
    assertEquals(200, call(HttpMethod.PUT, "/admin-api/v1/datalakes/lake-failed/skipStage", "admin-key", null).getStatusCodeValue());
    waitFor("lake-failed", datalake -> datalake.getDatalakeCurrentOperationStatus().getCurrentStage() == 4
        && datalake.getDatalakeCurrentOperationStatus().getHasFailed());
  }

  @Test
  void operationWhoseFirstStageCannotBeSentIsMarkedFailedThenRetriedByAnAdmin() throws Exception {
    // One lake per operation kind: create, internal create, change and delete.
    createRunning("unsent-change");
    createRunning("unsent-delete");
    Datalake internal = internalDatalake("unsent-int");

    // The broker refuses a topic with a space in its name, so every first stage fails to be sent.
    Object operationsTopic = ReflectionTestUtils.getField(kafkaService, "operationsTopic");
    // With this topic name no first stage can be sent, so each public call answers 500 and the
    // internal create surfaces as a FeignException.
    ReflectionTestUtils.setField(kafkaService, "operationsTopic", "no such topic");
    try {
      assertEquals(500, call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", existingClusterDatalake("unsent-create", kubernetes)).getStatusCodeValue());
      assertThrows(FeignException.class, () -> datalakesInternalApiClient.create(internal));
      assertEquals(500, call(HttpMethod.PUT, "/api/v1/datalakes/unsent-change/infrastructureProviderConfiguration", "owner-key",
          Map.of("infrastructureProvider", "ExistingClusterConfiguration", "clusterEndpoint", kubernetes + "/")).getStatusCodeValue());
      assertEquals(500, call(HttpMethod.DELETE, "/api/v1/datalakes/unsent-delete", "owner-key", null).getStatusCodeValue());
    } finally {
      // Restored in finally so a failing assertion cannot leave other tests with the unusable
      // topic.
      ReflectionTestUtils.setField(kafkaService, "operationsTopic", operationsTopic);
    }

    // Even though sending failed, every lake is recorded with hasFailed set; an admin retry with
    // the topic restored lets each operation run to its end.
    for (String name : new String[] {"unsent-create", "unsent-int", "unsent-change", "unsent-delete"}) {
      assertTrue(datalakesInternalApiClient.get(name).getDatalakeCurrentOperationStatus().getHasFailed());
      assertEquals(200, call(HttpMethod.PUT, "/admin-api/v1/datalakes/" + name + "/retryOperation", "admin-key", null).getStatusCodeValue());
    }
    waitFor("unsent-create", datalake -> "running".equals(datalake.getStatus()));
    waitFor("unsent-int", datalake -> "running".equals(datalake.getStatus()));
    waitFor("unsent-change", datalake -> "running".equals(datalake.getStatus()));
    // The retried delete removes the lake, so it is awaited as null.
    waitFor("unsent-delete", datalake -> datalake == null);
  }

  /**
   * A datalake of user 1 on the Kubernetes stand-in, as the internal API takes it.
   */
  static Datalake internalDatalake(String name) {
    Datalake datalake = new Datalake();
    datalake.setName(name);
    // Owner 1 and the my-cluster credential match what StandInsTestBase registers, so waitFor
    // finds this lake through getForCredentials(1, "my-cluster").
    datalake.setUserOwnerId(1);
    datalake.setCredentialsName("my-cluster");
    ExistingClusterConfiguration configuration = new ExistingClusterConfiguration();
    configuration.setClusterEndpoint(kubernetes);
    datalake.setInfrastructureProviderConfiguration(configuration);
    return datalake;
  }

  @Test
  void internalApiServesThroughItsFeignClient() throws Exception {
    Datalake datalake = internalDatalake("lake-internal");

    // The internal create answers with status creating at once, while the stages run in the
    // background.
    assertEquals("creating", datalakesInternalApiClient.create(datalake).getStatus());
    waitFor("lake-internal", found -> found != null && "running".equals(found.getStatus()));
    assertEquals(1, datalakesInternalApiClient.get("lake-internal").getUserOwnerId());
    // The kubeconfig names its cluster after the lake and points at the endpoint stored in the
    // configuration.
    assertEquals(kubernetes, datalakesInternalApiClient.getKubeConfig("lake-internal").getCluster("lake-internal").getClusterInfo().getServer());
    assertTrue(datalakesInternalApiClient.getSharedBucketsForUser(1).contains("bdl://lake-internal"));
  }

  @Test
  void apiDocumentationServesBothGroups() {
    // Public endpoints appear in the default documentation group, and admin endpoints appear in
    // the admin group.
    assertTrue(rest.getForObject(service + "/v2/api-docs", String.class).contains("/api/v1/datalakes/{datalakeName}"));
    assertTrue(rest.getForObject(service + "/v2/api-docs?group=admin", String.class).contains("/admin-api/v1/datalakes/{datalakeName}/skipStage"));
  }

  @Test
  void harmlessMistakesAreRefused() {
    // Bad_Name fails validation with 400 before any operation starts.
    assertEquals(400, call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", existingClusterDatalake("Bad_Name", kubernetes)).getStatusCodeValue());
    // An unknown lake on the public API gives the authorization message, whereas the internal API
    // states that the lake does not exist.
    assertEquals("User not authorized.", call(HttpMethod.GET, "/api/v1/datalakes/no-such-lake", "owner-key", null).getBody().get("message"));
    assertEquals("A datalake with the given name (no-such-lake) doesn't exist.",
        call(HttpMethod.GET, "/internal-api/v1/datalakes/no-such-lake", null, null).getBody().get("message"));
    // A public call with no Authorization header is answered with 400.
    assertEquals(400, call(HttpMethod.GET, "/api/v1/datalakes", null, null).getStatusCodeValue());
  }
}
