package com.torsarex.bdl.kubernetes.common.client.model;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.models.V1ObjectMeta;

import java.util.Map;

/**
 * A HelmRelease custom resource of the bdl.torsarex.com/v1alpha1 API: a Helm chart release that the
 * release controller installs. The spec is kept as the controller reads it.
 */
public class BdlV1alpha1HelmRelease {

    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("kind")
    private String kind = "HelmRelease";

    @SerializedName("metadata")
    private V1ObjectMeta metadata;

    @SerializedName("spec")
    private Map<String, Object> spec;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    public void setMetadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
    }

    public Map<String, Object> getSpec() {
        return spec;
    }

    public void setSpec(Map<String, Object> spec) {
        this.spec = spec;
    }
}
