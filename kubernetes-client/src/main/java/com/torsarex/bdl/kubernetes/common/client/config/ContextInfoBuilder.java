package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Jackson builder for the cluster, namespace and user of a context. The JSON keys match the setter
 * names without "with", so no JsonProperty is needed. The values are only names, and
 * ApiClientBuilder resolves them against the kubeconfig lists.
 */
@JsonPOJOBuilder
public class ContextInfoBuilder {

    private String cluster;
    private String namespace;
    private String user;

    /**
     * Class constructor.
     */
    public ContextInfoBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param contextInfo Object from which inner values should be pre-initialized.
     */
    public ContextInfoBuilder(ContextInfo contextInfo) {
        // Copies each field from the argument. A null argument throws NullPointerException.
        this.withCluster(contextInfo.getCluster());
        this.withNamespace(contextInfo.getNamespace());
        this.withUser(contextInfo.getUser());
    }

    /**
     * Gets the cluster and returns it.
     *
     * @return The cluster.
     */
    public String buildCluster() {
        return cluster;
    }

    /**
     * Sets the cluster.
     *
     * @param cluster The cluster value to be set.
     * @return The ContextInfoBuilder to which the cluster was set.
     */
    public ContextInfoBuilder withCluster(String cluster) {
        this.cluster = cluster;

        return this;
    }

    public boolean hasCluster() {
        return cluster != null;
    }

    /**
     * Gets the namespace and returns it.
     *
     * @return The namespace.
     */
    public String buildNamespace() {
        return namespace;
    }

    /**
     * Sets the namespace.
     *
     * @param namespace The namespace value to be set.
     * @return The ContextInfoBuilder to which the namespace was set.
     */
    public ContextInfoBuilder withNamespace(String namespace) {
        this.namespace = namespace;

        return this;
    }

    public boolean hasNamespace() {
        return namespace != null;
    }

    /**
     * Gets the user and returns it.
     *
     * @return The user.
     */
    public String buildUser() {
        return user;
    }

    /**
     * Sets the user.
     *
     * @param user The user value to be set.
     * @return The ContextInfoBuilder to which the user was set.
     */
    public ContextInfoBuilder withUser(String user) {
        this.user = user;

        return this;
    }

    public boolean hasUser() {
        return user != null;
    }

    /**
     * Construct a new instance of ContextInfo from the parameters of this builder.
     *
     * @return The newly created ContextInfo.
     */
    public ContextInfo build() {
        // Every build returns a new ContextInfo, so later changes to this builder do not alter
        // objects built earlier.
        final ContextInfo contextInfo = new ContextInfo();
        contextInfo.setCluster(buildCluster());
        contextInfo.setNamespace(buildNamespace());
        contextInfo.setUser(buildUser());

        return contextInfo;
    }

}
