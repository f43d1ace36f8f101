package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * This is a Jackson builder. With the JsonPOJOBuilder defaults, methods prefixed with "with" act
 * as setters and build() creates the result.
 */
@JsonPOJOBuilder
public class ClusterBuilder {

    private ClusterInfoBuilder clusterInfo;
    private String name;

    /**
     * Class constructor.
     */
    public ClusterBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param cluster Object from which inner values should be pre-initialized.
     */
    public ClusterBuilder(Cluster cluster) {
        this.withClusterInfo(cluster.getClusterInfo());
        this.withName(cluster.getName());
    }

    /**
     * Gets the clusterInfo and returns it.
     *
     * @return The clusterInfo.
     */
    public ClusterInfo buildClusterInfo() {
        // Builds a fresh ClusterInfo on every call. Returns null when no cluster info was set.
        return clusterInfo != null ? clusterInfo.build() : null;
    }

    /**
     * Sets the clusterInfo.
     *
     * @param clusterInfo The clusterInfo value to be set.
     * @return The ClusterBuilder to which the clusterInfo was set.
     */
    @JsonProperty("cluster")
    public ClusterBuilder withClusterInfo(ClusterInfo clusterInfo) {
        // Maps the kubeconfig key "cluster". A null argument leaves any earlier value in place
        // instead of clearing it, and a non-null one is copied into a new builder.
        if (clusterInfo != null) {
            this.clusterInfo = new ClusterInfoBuilder(clusterInfo);
        }

        return this;
    }

    public boolean hasClusterInfo() {
        return clusterInfo != null;
    }

    /**
     * Gets the name and returns it.
     *
     * @return The name.
     */
    public String buildName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name The name value to be set.
     * @return The ClusterBuilder to which the name was set.
     */
    public ClusterBuilder withName(String name) {
        this.name = name;

        return this;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Construct a new instance of Cluster from the parameters of this builder.
     *
     * @return The newly created Cluster.
     */
    public Cluster build() {
        final Cluster cluster = new Cluster();
        cluster.setClusterInfo(buildClusterInfo());
        cluster.setName(buildName());

        return cluster;
    }

}
