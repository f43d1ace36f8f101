/*
 * Joins a cluster and a user by name; KubeConfig.getCluster and getUser turn these names into
 * entries. The property names already match kubeconfig keys, and namespace stays null when the
 * kubeconfig sets none.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The names of the cluster and user a context joins, and its default namespace.
 */
@JsonDeserialize(builder = ContextInfoBuilder.class)
public class ContextInfo {

    private String cluster;

    private String namespace;

    private String user;

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
