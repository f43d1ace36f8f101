/*
 * Checks how ApiClientBuilder turns the current context of a KubeConfig into an ApiClient. The
 * base path comes from the context's cluster. A token, or a username and password, becomes the
 * BearerToken API key with a Bearer or Basic prefix. Client certificate and key data give key
 * managers. A last test writes a KubeConfig to JSON and reads it back through its builders,
 * checking the kubeconfig key names and the lookups by name.
 */
package com.torsarex.bdl.kubernetes.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.kubernetes.common.client.config.ClusterBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ContextBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfigBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.UserBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfo;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfoBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.auth.ApiKeyAuth;

import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ApiClientBuilderTest {

    /**
     * Builds one cluster "lake", one user "admin" with the given credentials, and a context "lake
     * admin" joining them. That context is the current one, so each test varies only the UserInfo.
     */
    private static KubeConfig kubeConfig(UserInfo userInfo) {
        return new KubeConfigBuilder()
                .withClusters(Collections.singletonList(new ClusterBuilder().withName("lake")
                        .withClusterInfo(new ClusterInfoBuilder().withServer("https://127.0.0.1:6443").build()).build()))
                .withUsers(Collections.singletonList(new UserBuilder().withName("admin").withUserInfo(userInfo).build()))
                .withContexts(Collections.singletonList(new ContextBuilder().withName("lake admin")
                        .withContextInfo(new ContextInfoBuilder().withCluster("lake").withUser("admin").build()).build()))
                .withCurrentContext("lake admin")
                .build();
    }

    /**
     * Both token and basic credentials land in the authentication named "BearerToken", so the same
     * cast serves every test; only the prefix tells them apart.
     */
    private static ApiKeyAuth bearerToken(ApiClient apiClient) {
        return (ApiKeyAuth) apiClient.getAuthentication("BearerToken");
    }

    @Test
    void tokenUserGivesBearerKey() throws Exception {
        // Token "abc" must come out as prefix "Bearer" and key "abc". The base path is the server
        // of cluster "lake", reached through the current context.
        ApiClient apiClient = new ApiClientBuilder(kubeConfig(new UserInfoBuilder().withToken("abc").build())).build();

        assertEquals("https://127.0.0.1:6443", apiClient.getBasePath());
        assertEquals("Bearer", bearerToken(apiClient).getApiKeyPrefix());
        assertEquals("abc", bearerToken(apiClient).getApiKey());
    }

    @Test
    void usernameAndPasswordGiveBasicKey() throws Exception {
        ApiClient apiClient = new ApiClientBuilder(kubeConfig(
                new UserInfoBuilder().withUsername("admin").withPassword("secret").build())).build();

        assertEquals("Basic", bearerToken(apiClient).getApiKeyPrefix());
        // The expected key is computed with the same Base64 encoder over "admin:secret", not
        // written as a literal.
        assertEquals(Base64.getEncoder().encodeToString("admin:secret".getBytes()), bearerToken(apiClient).getApiKey());
    }

    @Test
    void clientCertificateAndKeyGiveKeyManagers() throws Exception {
        // The resources must be on the test classpath; if one is missing, getResourceAsStream
        // returns null and the test fails before the builder runs. Both files are Base64-encoded
        // because the kubeconfig data fields hold Base64.
        String certificate = Base64.getEncoder().encodeToString(getClass().getResourceAsStream("/client.crt").readAllBytes());
        String key = Base64.getEncoder().encodeToString(getClass().getResourceAsStream("/client.key").readAllBytes());

        ApiClientBuilder builder = new ApiClientBuilder(kubeConfig(
                new UserInfoBuilder().withClientCertificateData(certificate).withClientKeyData(key).build()));

        // Checked on the builder before build, then again on the client built from it.
        assertTrue(builder.hasKeyManagers());
        assertNotNull(builder.build().getKeyManagers());
    }

    @Test
    void kubeConfigJsonKeepsKubeconfigKeys() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // A default ObjectMapper writes compact JSON with no spaces, so the exact substring check
        // below can match.
        String json = objectMapper.writeValueAsString(kubeConfig(new UserInfoBuilder().withToken("abc").build()));
        // Reading goes through KubeConfigBuilder because of @JsonDeserialize, so this also checks
        // that the builders accept the hyphenated keys.
        KubeConfig read = objectMapper.readValue(json, KubeConfig.class);

        assertTrue(json.contains("\"current-context\":\"lake admin\""));
        assertEquals("abc", read.getUser("admin").getUserInfo().getToken());
        // Follows the chain a client uses: the context gives a cluster name, and that name gives
        // the cluster and its server.
        assertEquals("https://127.0.0.1:6443", read.getCluster(read.getContext("lake admin").getContextInfo().getCluster()).getClusterInfo().getServer());
    }
}
