package com.torsarex.bdl.kubernetes.common.client.api;

import com.squareup.okhttp.Response;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.Configuration;
import io.kubernetes.client.Pair;
import io.kubernetes.client.ProgressResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the clients of the bdl.torsarex.com API group. A subclass names its version, and every
 * path it calls starts at getBasePath(): "/apis/bdl.torsarex.com/" followed by the version, if any.
 */
public abstract class Api {

    private static final String group = "bdl.torsarex.com";

    protected ApiClient apiClient;

    public Api() {
        this(Configuration.getDefaultApiClient());
    }

    public Api(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public String getGroup() {
        return group;
    }

    /**
     * @return The version of the API group, or null for the group itself.
     */
    public abstract String getVersion();

    public String getBasePath() {
        return "/apis/" + getGroup() + "/" + (getVersion() != null ? getVersion() + "/" : "");
    }

    /**
     * Builds query parameters from the given ones, leaving out those without a value.
     */
    protected List<Pair> buildQueryParams(Param<?>... params) {
        final List<Pair> queryParams = new ArrayList<>();
        for (Param<?> param : params) {
            if (param.getValue() != null) {
                queryParams.addAll(apiClient.parameterToPair(param.getName(), param.getValue()));
            }
        }
        return queryParams;
    }

    /**
     * Builds request headers from the given ones. Accept and Content-Type values are chosen by the
     * client, and a header without a value is left out.
     */
    protected Map<String, String> buildHeaderParams(Param<?>... params) {
        final Map<String, String> headerParams = new HashMap<>();
        for (Param<?> param : params) {
            String value = null;
            if ("Accept".equals(param.getName())) {
                value = apiClient.selectHeaderAccept(new String[]{String.valueOf(param.getValue())});
            } else if ("Content-Type".equals(param.getName())) {
                value = apiClient.selectHeaderContentType(new String[]{String.valueOf(param.getValue())});
            } else if (param.getValue() != null) {
                value = apiClient.parameterToString(param.getValue());
            }
            if (value != null) {
                headerParams.put(param.getName(), value);
            }
        }
        return headerParams;
    }

    protected Map<String, Object> buildFormParams(Param<?>... params) {
        final Map<String, Object> formParams = new HashMap<>();
        for (Param<?> param : params) {
            if (param.getValue() != null) {
                formParams.put(param.getName(), param.getValue());
            }
        }
        return formParams;
    }

    /**
     * The cluster accepts a bearer token; the client also sends Basic credentials when it has them.
     */
    protected String[] getAuthNames() {
        return new String[]{"BearerToken"};
    }

    /**
     * Reports the download progress of the response to the listener, if there is one.
     */
    protected void addProgressListener(final ProgressResponseBody.ProgressListener progressListener) {
        if (progressListener != null) {
            apiClient.getHttpClient().networkInterceptors().add(chain -> {
                final Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                        .build();
            });
        }
    }
}
