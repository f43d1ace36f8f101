package com.torsarex.bdl.kubernetes.common.client.api;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;

import io.kubernetes.client.ApiCallback;
import io.kubernetes.client.ApiClient;
import io.kubernetes.client.ApiException;
import io.kubernetes.client.ApiResponse;
import io.kubernetes.client.Pair;
import io.kubernetes.client.ProgressRequestBody;
import io.kubernetes.client.ProgressResponseBody;
import io.kubernetes.client.models.V1APIGroup;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * {@code BdlApi} is the entry point for API calls containing
 * REST implementations of common HTTP operations on various Api resources.
 *
 * <p>
 * Optional parameters for tracking progress or asynchronous execution:
 * </p>
 * <ul>
 * <li>{@code ProgressResponseBody.ProgressListener} - If needed HTTP response implementation, allowing to track the download progress.</li>
 * <li>{@code ProgressRequestBody.ProgressRequestListener} - If needed HTTP request implementation, allowing to track the upload progress.</li>
 * <li>{@code ApiCallback} - If async download operations need to be performed.</li>
 * </ul>
 */
public class BdlApi extends Api {

    public BdlApi() {
        super();
    }

    public BdlApi(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * @return Always null.
     */
    @Override
    public String getVersion() {
        // This API has no version, so the result is always null.
        return null;
    }

    /**
     * Get information about the API group.
     *
     * @return {@link V1APIGroup}
     * @throws ApiException If the call to the API fails.
     */
    public V1APIGroup getAPIGroup() throws ApiException {

        ApiResponse<V1APIGroup> resp = getAPIGroupWithHttpInfo();
        return resp.getData();
    }

    /**
     * Get information about the API group with HTTP response info.
     *
     * @return API response for {@code V1APIGroup}
     * @throws ApiException If the call to the API fails.
     */
    public ApiResponse<V1APIGroup> getAPIGroupWithHttpInfo() throws ApiException {
        com.squareup.okhttp.Call call = getAPIGroupCall(null, null);
        // The anonymous TypeToken subclass keeps the generic type at runtime, so the response body
        // can be deserialized as V1APIGroup.
        java.lang.reflect.Type returnType = new TypeToken<V1APIGroup>() {
        }.getType();
        return apiClient.execute(call, returnType);
    }

    /**
     * Get information about the API group asynchronously.
     *
     * @param callback The callback to be executed when the API call finishes.
     * @return {@code Call}
     * @throws ApiException If the call to the API fails.
     */
    public com.squareup.okhttp.Call getAPIGroupAsync(final ApiCallback<V1APIGroup> callback) throws ApiException {

        ProgressResponseBody.ProgressListener progressListener = null;
        ProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // With a null callback no progress listeners are attached, but the call still runs
        // asynchronously.
        if (callback != null) {
            progressListener = callback::onDownloadProgress ;
            progressRequestListener = callback::onUploadProgress;
        }

        com.squareup.okhttp.Call call = getAPIGroupCall(progressListener, progressRequestListener);
        java.lang.reflect.Type localVarReturnType = new TypeToken<V1APIGroup>() {
        }.getType();
        apiClient.executeAsync(call, localVarReturnType, callback);
        // The returned Call lets the caller cancel the request while it is still in flight.
        return call;
    }

    /**
     * Builds the call for getAPIGroup.
     *
     * @param progressListener        Progress listener.
     * @param progressRequestListener Progress request listener.
     * @return {@link Call}
     * @throws ApiException If fail to serialize the request body object.
     */
    public Call getAPIGroupCall(final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener progressRequestListener)
            throws ApiException {
        // The request goes to the base path itself, with no sub-path appended.
        final String path = getBasePath();

        final List<Pair> queryParams = buildQueryParams();
        // These are two separate empty lists, because buildCall takes plain and collection query
        // parameters as separate arguments.
        final List<Pair> collectionQueryParams = buildQueryParams();

        final Map<String, String> headerParams = buildHeaderParams(
                new Param<>("Accept", "application/json"),
                new Param<>("Content-Type", "application/json"));
        final Map<String, Object> formParams = buildFormParams();

        final String[] authNames = getAuthNames();

        // A GET request carries no body.
        Object body = null;

        addProgressListener(progressListener);

        // The response listener was registered above, so only the request listener is passed here.
        return apiClient.buildCall(path, "GET", queryParams, collectionQueryParams, body, headerParams, formParams, authNames, progressRequestListener);
    }

}
