package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jackson builder for a whole kubeconfig. Clusters, contexts and users are held as lists of
 * builders, so each element is copied on the way in and rebuilt on the way out.
 */
@JsonPOJOBuilder
public class KubeConfigBuilder {

    private String apiVersion;
    private List<ClusterBuilder> clusters;
    private List<ContextBuilder> contexts;
    private String currentContext;
    private String kind;
    private Map<String, String> preferences;
    private List<UserBuilder> users;

    /**
     * Class constructor.
     */
    public KubeConfigBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param kubeConfig Object from which inner values should be pre-initialized.
     */
    public KubeConfigBuilder(KubeConfig kubeConfig) {
        this.withApiVersion(kubeConfig.getApiVersion());
        this.withClusters(kubeConfig.getClusters());
        this.withContexts(kubeConfig.getContexts());
        this.withCurrentContext(kubeConfig.getCurrentContext());
        this.withKind(kubeConfig.getKind());
        this.withPreferences(kubeConfig.getPreferences());
        this.withUsers(kubeConfig.getUsers());
    }

    /**
     * Gets the apiVersion and returns it.
     *
     * @return The apiVersion.
     */
    public String buildApiVersion() {
        return apiVersion;
    }

    /**
     * Sets the apiVersion.
     *
     * @param apiVersion The apiVersion value to be set.
     * @return The KubeConfigBuilder to which the apiVersion was set.
     */
    public KubeConfigBuilder withApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;

        return this;
    }

    public boolean hasApiVersion() {
        return apiVersion != null;
    }

    /**
     * Gets the clusters and returns it.
     *
     * @return The clusters.
     */
    public List<Cluster> buildClusters() {
        // A missing or empty list builds as null, never as an empty list. The same rule holds for
        // contexts and users.
        return clusters != null && !clusters.isEmpty() ? clusters.stream().map(ClusterBuilder::build).collect(Collectors.toList()) :
                null;
    }

    /**
     * Sets the clusters.
     *
     * @param clusters The clusters value to be set.
     * @return The KubeConfigBuilder to which the clusters was set.
     */
    public KubeConfigBuilder withClusters(List<Cluster> clusters) {
        // Null or empty input is ignored and keeps any list set earlier, so this method cannot
        // clear the clusters. Each element is copied into its own ClusterBuilder.
        if (clusters != null && !clusters.isEmpty()) {
            this.clusters = clusters.stream().map(ClusterBuilder::new).collect(Collectors.toList());
        }

        return this;
    }

    public boolean hasClusters() {
        return clusters != null && !clusters.isEmpty();
    }

    /**
     * Gets the contexts and returns it.
     *
     * @return The contexts.
     */
    public List<Context> buildContexts() {
        return contexts != null && !contexts.isEmpty() ? contexts.stream().map(ContextBuilder::build).collect(Collectors.toList()) :
                null;
    }

    /**
     * Sets the contexts.
     *
     * @param contexts The contexts value to be set.
     * @return The KubeConfigBuilder to which the contexts was set.
     */
    public KubeConfigBuilder withContexts(List<Context> contexts) {
        if (contexts != null && !contexts.isEmpty()) {
            // As with clusters, null or empty input leaves the current contexts untouched.
            this.contexts = contexts.stream().map(ContextBuilder::new).collect(Collectors.toList());
        }

        return this;
    }

    public boolean hasContexts() {
        return contexts != null && !contexts.isEmpty();
    }

    /**
     * Gets the currentContext and returns it.
     *
     * @return The currentContext.
     */
    public String buildCurrentContext() {
        return currentContext;
    }

    /**
     * Sets the currentContext.
     *
     * @param currentContext The currentContext value to be set.
     * @return The KubeConfigBuilder to which the currentContext was set.
     */
    @JsonProperty("current-context")
    public KubeConfigBuilder withCurrentContext(String currentContext) {
        // Maps the kubeconfig key current-context, whose value ApiClientBuilder uses to choose the
        // context.
        this.currentContext = currentContext;

        return this;
    }

    public boolean hasCurrentContext() {
        return currentContext != null;
    }

    /**
     * Gets the kind and returns it.
     *
     * @return The kind.
     */
    public String buildKind() {
        return kind;
    }

    /**
     * Sets the kind.
     *
     * @param kind The kind value to be set.
     * @return The KubeConfigBuilder to which the kind was set.
     */
    public KubeConfigBuilder withKind(String kind) {
        this.kind = kind;

        return this;
    }

    public boolean hasKind() {
        return kind != null;
    }

    /**
     * Gets the preferences and returns it.
     *
     * @return The preferences.
     */
    public Map<String, String> buildPreferences() {
        return preferences;
    }

    /**
     * Sets the preferences.
     *
     * @param preferences The preferences value to be set.
     * @return The KubeConfigBuilder to which the preferences was set.
     */
    public KubeConfigBuilder withPreferences(Map<String, String> preferences) {
        // Preferences are stored by reference and are not normalized. An empty map reaches build()
        // as given, even though hasPreferences() reports false for it.
        this.preferences = preferences;

        return this;
    }

    public boolean hasPreferences() {
        return preferences != null && !preferences.isEmpty();
    }

    /**
     * Gets the users and returns it.
     *
     * @return The users.
     */
    public List<User> buildUsers() {
        return users != null && !users.isEmpty() ? users.stream().map(UserBuilder::build).collect(Collectors.toList()) : null;
    }

    /**
     * Sets the users.
     *
     * @param users The users value to be set.
     * @return The KubeConfigBuilder to which the users was set.
     */
    public KubeConfigBuilder withUsers(List<User> users) {
        if (users != null && !users.isEmpty()) {
            // As with clusters, null or empty input leaves the current users untouched.
            this.users = users.stream().map(UserBuilder::new).collect(Collectors.toList());
        }

        return this;
    }

    public boolean hasUsers() {
        return users != null && !users.isEmpty();
    }

    /**
     * Construct a new instance of KubeConfig from the parameters of this builder.
     *
     * @return The newly created KubeConfig.
     */
    public KubeConfig build() {
        // Each list is rebuilt from its builders here, so the KubeConfig shares no element objects
        // with this builder.
        final KubeConfig kubeConfig = new KubeConfig();
        kubeConfig.setApiVersion(buildApiVersion());
        kubeConfig.setClusters(buildClusters());
        kubeConfig.setContexts(buildContexts());
        kubeConfig.setCurrentContext(buildCurrentContext());
        kubeConfig.setKind(buildKind());
        kubeConfig.setPreferences(buildPreferences());
        kubeConfig.setUsers(buildUsers());

        return kubeConfig;
    }

}
