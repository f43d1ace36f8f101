package com.torsarex.bdl.kubernetes.common.client.api;

import com.torsarex.bdl.kubernetes.common.client.model.BdlV1alpha1HelmRelease;
import com.torsarex.bdl.kubernetes.common.client.model.BdlV1alpha1HelmReleaseList;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.Pair;
import io.kubernetes.client.models.V1DeleteOptions;
import io.kubernetes.client.models.V1Status;

import java.lang.reflect.Type;
import java.util.List;

/**
 * {@code BdlV1alpha1Api} calls the helmreleases resource of version v1alpha1 of the API group:
 * {@code /apis/bdl.torsarex.com/v1alpha1/namespaces/{namespace}/helmreleases}.
 */
public class BdlV1alpha1Api extends Api {

    private static final String plural = "helmreleases";

    public BdlV1alpha1Api() {
        super();
    }

    public BdlV1alpha1Api(ApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public String getVersion() {
        return "v1alpha1";
    }

    /**
     * Create a HelmRelease in a namespace.
     *
     * @param namespace The namespace of the object.
     * @param body      The HelmRelease to create.
     * @param pretty    If 'true', the output is pretty printed.
     * @return The created {@link BdlV1alpha1HelmRelease}
     * @throws ApiException If the call to the API fails.
     */
    public BdlV1alpha1HelmRelease createNamespacedHelmRelease(String namespace, BdlV1alpha1HelmRelease body, String pretty) throws ApiException {
        final Call call = buildCall(namespacedPath(namespace, null), "POST", body, buildQueryParams(new Param<>("pretty", pretty)));
        return execute(call, new TypeToken<BdlV1alpha1HelmRelease>() {
        }.getType());
    }

    /**
     * Read the HelmRelease of the given name in a namespace.
     *
     * @return The {@link BdlV1alpha1HelmRelease}
     * @throws ApiException If the call to the API fails.
     */
    public BdlV1alpha1HelmRelease readNamespacedHelmRelease(String name, String namespace, String pretty, Boolean exact, Boolean export) throws ApiException {
        final Call call = buildCall(namespacedPath(namespace, name), "GET", null, buildQueryParams(
                new Param<>("pretty", pretty), new Param<>("exact", exact), new Param<>("export", export)));
        return execute(call, new TypeToken<BdlV1alpha1HelmRelease>() {
        }.getType());
    }

    /**
     * List the HelmReleases of all namespaces.
     *
     * @return The {@link BdlV1alpha1HelmReleaseList}
     * @throws ApiException If the call to the API fails.
     */
    public BdlV1alpha1HelmReleaseList listHelmReleaseForAllNamespaces(String _continue, String fieldSelector, Boolean includeUninitialized,
                                                                       String labelSelector, Integer limit, String pretty,
                                                                       String resourceVersion, Integer timeoutSeconds, Boolean watch)
            throws ApiException {
        final Call call = buildCall(getBasePath() + plural, "GET", null, buildQueryParams(
                new Param<>("continue", _continue), new Param<>("fieldSelector", fieldSelector),
                new Param<>("includeUninitialized", includeUninitialized), new Param<>("labelSelector", labelSelector),
                new Param<>("limit", limit), new Param<>("pretty", pretty), new Param<>("resourceVersion", resourceVersion),
                new Param<>("timeoutSeconds", timeoutSeconds), new Param<>("watch", watch)));
        return execute(call, new TypeToken<BdlV1alpha1HelmReleaseList>() {
        }.getType());
    }

    /**
     * Replace the HelmRelease of the given name in a namespace.
     *
     * @return The replaced {@link BdlV1alpha1HelmRelease}
     * @throws ApiException If the call to the API fails.
     */
    public BdlV1alpha1HelmRelease replaceNamespacedHelmRelease(String name, String namespace, BdlV1alpha1HelmRelease body, String pretty) throws ApiException {
        final Call call = buildCall(namespacedPath(namespace, name), "PUT", body, buildQueryParams(new Param<>("pretty", pretty)));
        return execute(call, new TypeToken<BdlV1alpha1HelmRelease>() {
        }.getType());
    }

    /**
     * Delete the HelmRelease of the given name in a namespace.
     *
     * @return The {@link V1Status} of the deletion.
     * @throws ApiException If the call to the API fails.
     */
    public V1Status deleteNamespacedHelmRelease(String name, String namespace, V1DeleteOptions body, String pretty,
                                                Integer gracePeriodSeconds, Boolean orphanDependents, String propagationPolicy)
            throws ApiException {
        final Call call = buildCall(namespacedPath(namespace, name), "DELETE", body, buildQueryParams(
                new Param<>("pretty", pretty), new Param<>("gracePeriodSeconds", gracePeriodSeconds),
                new Param<>("orphanDependents", orphanDependents), new Param<>("propagationPolicy", propagationPolicy)));
        return execute(call, new TypeToken<V1Status>() {
        }.getType());
    }

    private String namespacedPath(String namespace, String name) {
        return getBasePath() + "namespaces/" + apiClient.escapeString(namespace) + "/" + plural
                + (name != null ? "/" + apiClient.escapeString(name) : "");
    }

    private Call buildCall(String path, String method, Object body, List<Pair> queryParams) throws ApiException {
        return apiClient.buildCall(path, method, queryParams, buildQueryParams(), body,
                buildHeaderParams(new Param<>("Accept", "application/json"), new Param<>("Content-Type", "application/json")),
                buildFormParams(), getAuthNames(), null);
    }

    private <T> T execute(Call call, Type returnType) throws ApiException {
        return apiClient.<T>execute(call, returnType).getData();
    }
}
