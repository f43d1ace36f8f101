/*
 * Runs HelmReleaseService and BdlApi against a KubernetesApiStub started once for the class,
 * through an ApiClient with a plain HTTP base path and no credentials. One test takes HelmReleases
 * through create, create of an existing name, read, both list scopes and delete, so its steps
 * depend on their order. The other test reads the custom API group.
 */
package com.torsarex.bdl.kubernetes.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.kubernetes.common.client.api.BdlApi;
import com.torsarex.bdl.kubernetes.common.client.api.BdlV1alpha1Api;
import com.torsarex.bdl.kubernetes.common.client.model.BdlV1alpha1HelmRelease;
import com.torsarex.bdl.stubs.KubernetesApiStub;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.models.V1ObjectMeta;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HelmRelease custom resources and the API group call, against the Kubernetes stand-in.
 */
class HelmReleaseServiceTest {

    /**
     * Fixed ports shared by both tests; the client uses only the plain HTTP one, while the HTTPS
     * port is just passed to the server.
     */
    private static final int port = 18092;
    private static final int httpsPort = 18443;
    private static KubernetesApiStub kubernetesApiStub;
    private static ApiClient apiClient;

    @BeforeAll
    static void startKubernetes() throws Exception {
        kubernetesApiStub = new KubernetesApiStub(port, httpsPort);
        kubernetesApiStub.start();
        apiClient = new ApiClient().setBasePath("http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopKubernetes() {
        kubernetesApiStub.stop();
    }

    /**
     * Sets only a name and a chart in the spec, leaving namespace and apiVersion unset, so later
     * checks show what the service or server fills in.
     */
    private static BdlV1alpha1HelmRelease helmRelease(String name) {
        BdlV1alpha1HelmRelease helmRelease = new BdlV1alpha1HelmRelease();
        helmRelease.setMetadata(new V1ObjectMeta().name(name));
        helmRelease.setSpec(Collections.singletonMap("chart", "stable/postgresql"));
        return helmRelease;
    }

    @Test
    void createsReadsListsAndDeletesHelmReleases() throws Exception {
        HelmReleaseService helmReleaseService = new HelmReleaseService(new BdlV1alpha1Api(apiClient));

        // The resource sent had no apiVersion, so the returned group/version was set on the way,
        // by the service or the server.
        BdlV1alpha1HelmRelease created = helmReleaseService.create("team-a", helmRelease("db"));
        assertEquals("bdl.torsarex.com/v1alpha1", created.getApiVersion());
        // The same name in another namespace is no conflict; this second resource is what makes
        // the all-namespace count 2.
        helmReleaseService.create("team-b", helmRelease("db"));
        // A second create of the same name is a conflict, which createIfNotExists reads instead.
        assertEquals("team-a", helmReleaseService.createIfNotExists("team-a", helmRelease("db")).getMetadata().getNamespace());

        // The spec comes back as a plain map, so the chart is read by key.
        assertEquals("stable/postgresql", helmReleaseService.read("team-a", "db").getSpec().get("chart"));
        // Still 1, because createIfNotExists added nothing to team-a.
        assertEquals(1, helmReleaseService.listForNamespace("team-a").size());
        assertEquals(2, helmReleaseService.listForAllNamespaces().size());

        helmReleaseService.delete("team-a", "db");
        // Once deleted, read fails with an ApiException instead of returning null.
        ApiException notFound = assertThrows(ApiException.class, () -> helmReleaseService.read("team-a", "db"));
        assertEquals("Not Found", notFound.getMessage());
        // deleteIfExists on a resource already gone must not throw, or the test fails here.
        helmReleaseService.deleteIfExists("team-a", "db");
        assertTrue(helmReleaseService.listForNamespace("team-a").isEmpty());
    }

    @Test
    void getsTheApiGroup() throws Exception {
        // Asks the server for the custom API group and checks its name.
        assertEquals("bdl.torsarex.com", new BdlApi(apiClient).getAPIGroup().getName());
    }
}
