package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

/**
 * A whole kubeconfig, with kubeconfig key names in JSON; read from JSON through KubeConfigBuilder.
 */
@JsonDeserialize(builder = KubeConfigBuilder.class)
public class KubeConfig {

    private String apiVersion;

    private List<Cluster> clusters;

    private List<Context> contexts;

    private String currentContext;

    private String kind;

    private Map<String, String> preferences;

    private List<User> users;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }

    public void setClusters(List<Cluster> clusters) {
        this.clusters = clusters;
    }

    public List<Context> getContexts() {
        return contexts;
    }

    public void setContexts(List<Context> contexts) {
        this.contexts = contexts;
    }

    @JsonProperty("current-context")
    public String getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(String currentContext) {
        this.currentContext = currentContext;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Map<String, String> getPreferences() {
        return preferences;
    }

    public void setPreferences(Map<String, String> preferences) {
        this.preferences = preferences;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    /**
     * Returns the context with the given name, or null when there is none.
     */
    public Context getContext(String name) {
        return contexts == null ? null : contexts.stream().filter(context -> name.equals(context.getName())).findFirst().orElse(null);
    }

    /**
     * Returns the cluster with the given name, or null when there is none.
     */
    public Cluster getCluster(String name) {
        return clusters == null ? null : clusters.stream().filter(cluster -> name.equals(cluster.getName())).findFirst().orElse(null);
    }

    /**
     * Returns the user with the given name, or null when there is none.
     */
    public User getUser(String name) {
        return users == null ? null : users.stream().filter(user -> name.equals(user.getName())).findFirst().orElse(null);
    }
}
