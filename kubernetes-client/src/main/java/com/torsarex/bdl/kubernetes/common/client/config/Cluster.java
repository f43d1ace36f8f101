/*
 * Holds one named cluster entry of a kubeconfig; KubeConfig.getCluster finds it by the name that a
 * context's cluster field gives.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A named cluster entry of a kubeconfig; read from JSON through ClusterBuilder.
 */
@JsonDeserialize(builder = ClusterBuilder.class)
public class Cluster {

    private String name;

    private ClusterInfo clusterInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Written under the kubeconfig key "cluster" rather than the property name; the round-trip
     * test in ApiClientBuilderTest reads it back.
     */
    @JsonProperty("cluster")
    public ClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }
}
