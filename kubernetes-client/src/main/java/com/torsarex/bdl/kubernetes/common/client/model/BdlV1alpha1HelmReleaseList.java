/*
 * Maps a list response of HelmRelease resources through Gson's @SerializedName keys. Items holds
 * BdlV1alpha1HelmRelease entries, and metadata holds the list's V1ListMeta.
 */
package com.torsarex.bdl.kubernetes.common.client.model;

import com.google.gson.annotations.SerializedName;

import io.kubernetes.client.models.V1ListMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of HelmRelease custom resources, as the API server returns it.
 */
public class BdlV1alpha1HelmReleaseList {

    @SerializedName("apiVersion")
    private String apiVersion;

    /**
     * Starts as an empty list, so a list built in code, or read from a body that has no items key,
     * is empty rather than null; setItems(null) still makes it null.
     */
    @SerializedName("items")
    private List<BdlV1alpha1HelmRelease> items = new ArrayList<>();

    @SerializedName("kind")
    private String kind;

    /**
     * List metadata, not per-item metadata; each item carries its own V1ObjectMeta.
     */
    @SerializedName("metadata")
    private V1ListMeta metadata;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public List<BdlV1alpha1HelmRelease> getItems() {
        return items;
    }

    public void setItems(List<BdlV1alpha1HelmRelease> items) {
        this.items = items;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public V1ListMeta getMetadata() {
        return metadata;
    }

    public void setMetadata(V1ListMeta metadata) {
        this.metadata = metadata;
    }
}
