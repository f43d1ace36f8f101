/*
 * Base class for the datalakes integration tests, providing HTTP and polling helpers. It boots the
 * service on a fixed port, starts the stub servers once and registers the three credentials every
 * test uses. Tests use call() for public and admin endpoints with an API key in Authorization, and
 * waitFor() to poll the internal client until a lake reaches a state. stubsContext is static, so
 * all subclasses share one stub context and the lakes it holds.
 */
package com.torsarex.bdl.datalakes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torsarex.bdl.datalakes.common.client.DatalakesInternalApiClient;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.stubs.StubsServer;

import java.util.Base64;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Starts the stand-ins in-process once, and the service on port 18080 against them, pointed at the
 * AWS and Google stand-ins through stubs/classpath, stubs/hosts and the stand-ins' trust store.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
    "server.port=18080",
    "spring.cloud.discovery.client.simple.instances.datalakes-api[0].uri=http://127.0.0.1:18080",
    "bdl.awsAuthenticatorPath=../stubs/aws-iam-authenticator"})
@Import(StandInsTestBase.InternalApiClientConfiguration.class)
abstract class StandInsTestBase {

  static final String service = "http://127.0.0.1:18080";
  static final String stubs = "http://127.0.0.1:8091";
  static final String kubernetes = "http://127.0.0.1:8092";
  // Static and set only once, so later test classes in the same JVM reuse the running stubs.
  static ConfigurableApplicationContext stubsContext;

  // Enables only the internal API Feign client, which reaches the service through the simple
  // discovery instance set in the properties above.
  @TestConfiguration
  @EnableFeignClients(clients = DatalakesInternalApiClient.class)
  static class InternalApiClientConfiguration {
  }

  @Autowired
  DatalakesInternalApiClient datalakesInternalApiClient;

  final TestRestTemplate rest = new TestRestTemplate();

  @BeforeAll
  static void startStandIns() {
    // The null check makes the stub start and credential registration run once, although each
    // subclass triggers this @BeforeAll.
    if (stubsContext == null) {
      stubsContext = StubsServer.start();
      // Registers credentials for user 1: my-cluster for existing clusters, my-aws for EKS and
      // my-gcp for GKE.
      new TestRestTemplate().postForObject(stubs + "/internal-api/v1/credentials", Map.of("name", "my-cluster", "userOwnerId", 1,
          "credentials", Map.of("credentialsType", "ExistingClusterBasicAuthCredentials", "username", "admin", "password", "secret")), Map.class);
      new TestRestTemplate().postForObject(stubs + "/internal-api/v1/credentials", Map.of("name", "my-aws", "userOwnerId", 1,
          "credentials", Map.of("credentialsType", "EKSCredentials", "accessKeyId", "AKIAOWNER", "secretAccessKey", "secret")), Map.class);
      // The owner's Google key file is a key of an account made in the Google stand-in.
      String google = "https://127.0.0.1/v1/projects/";
      new TestRestTemplate().postForObject(google + "my-project/serviceAccounts", Map.of("accountId", "owner", "serviceAccount", Map.of()), Map.class);
      // The key is created in the Google stub for the owner account; its privateKeyData is Base64
      // and is decoded to the JSON text the credential stores.
      String keyData = (String) new TestRestTemplate().postForObject(google + "-/serviceAccounts/owner@my-project.iam.gserviceaccount.com/keys",
          Map.of(), Map.class).get("privateKeyData");
      new TestRestTemplate().postForObject(stubs + "/internal-api/v1/credentials", Map.of("name", "my-gcp", "userOwnerId", 1,
          "credentials", Map.of("credentialsType", "GKEJSONCredentials", "projectId", "my-project",
              "json", new String(Base64.getDecoder().decode(keyData)))), Map.class);
    }
  }

  static Map<String, Object> existingClusterDatalake(String name, String clusterEndpoint) {
    return Map.of("name", name, "credentialsName", "my-cluster", "infrastructureProviderConfiguration",
        Map.of("infrastructureProvider", "ExistingClusterConfiguration", "clusterEndpoint", clusterEndpoint));
  }

  ResponseEntity<Map> call(HttpMethod method, String path, String apiKey, Object body) {
    HttpHeaders headers = new HttpHeaders();
    // With a null apiKey no Authorization header is sent, which tests use to check that anonymous
    // calls are refused.
    if (apiKey != null) {
      headers.set("Authorization", apiKey);
    }
    // TestRestTemplate returns error responses instead of throwing, so the message field of an
    // error body can be asserted.
    return rest.exchange(service + path, method, new HttpEntity<>(body, headers), Map.class);
  }

  Datalake waitFor(String name, Predicate<Datalake> predicate) throws Exception {
    // Existing-cluster lakes are all created with the my-cluster credential.
    return waitFor("my-cluster", name, predicate);
  }

  Datalake waitFor(String credentialName, String name, Predicate<Datalake> predicate) throws Exception {
    // Up to 300 polls, 200 ms apart, about 60 s in all, before the assertion error.
    for (int i = 0; i < 300; i++) {
      // Looks the lake up by name among user 1's lakes for the credential; a lake not found
      // reaches the predicate as null.
      Datalake datalake = datalakesInternalApiClient.getForCredentials(1, credentialName).stream()
          .filter(found -> found.getName().equals(name)).findFirst().orElse(null);
      if (predicate.test(datalake)) {
        return datalake;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("Datalake " + name + " did not reach the expected state");
  }

  Datalake createRunning(String name) throws Exception {
    // Default lake on the existing-cluster provider pointing at the Kubernetes stub; EKS and GKE
    // tests override this method.
    assertEquals(200, call(HttpMethod.POST, "/api/v1/datalakes", "owner-key", existingClusterDatalake(name, kubernetes)).getStatusCodeValue());
    return waitFor(name, datalake -> datalake != null && "running".equals(datalake.getStatus()));
  }
}
