package com.torsarex.bdl.kubernetes.common.client;

import com.torsarex.bdl.kubernetes.common.client.config.Cluster;
import com.torsarex.bdl.kubernetes.common.client.config.Context;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.common.client.config.User;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.util.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManager;

/**
 * Collects connection settings for an ApiClient. Every field starts as null, and build() applies
 * only the fields that are set, so the ApiClient keeps its own defaults for anything left unset.
 */
public class ApiClientBuilder {

    private String accessToken;
    private String apiKey;
    private String apiKeyPrefix;
    private String basePath;
    private Boolean debugging;
    private KeyManager[] keyManagers;
    private String password;
    private InputStream sslCaCert;
    private String username;
    private Boolean verifyingSsl;

    /**
     * Class constructor.
     */
    public ApiClientBuilder() {
    }

    /**
     * Class constructor.
     */
    public ApiClientBuilder(KubeConfig kubeConfig) throws Exception {
        // Uses the name stored under current-context, so the client targets the context the
        // kubeconfig marks as active.
        this(kubeConfig.getCurrentContext(), kubeConfig);
    }

    /**
     * Class constructor.
     */
    public ApiClientBuilder(String contextName, KubeConfig kubeConfig) throws Exception {
        // The context only names a cluster entry and a user entry. Each is then looked up by that
        // name, and a missing context, cluster or user throws an exception that carries the name.
        final Context context = getContext(contextName, kubeConfig);

        final Cluster cluster = getCluster(context.getContextInfo().getCluster(), kubeConfig);
        final User user = getUser(context.getContextInfo().getUser(), kubeConfig);

        final String token = user.getUserInfo().getToken();
        if (token != null) {
            // A bearer token becomes the API key with the prefix "Bearer". If the same user also
            // has both a username and a password, build() replaces both with Basic credentials.
            this.withApiKeyPrefix("Bearer");
            this.withApiKey(token);
        }

        this.withBasePath(cluster.getClusterInfo().getServer());
        // Key managers are requested only when both certificate data and key data are present. One
        // without the other is ignored.
        if (user.getUserInfo().getClientCertificateData() != null && user.getUserInfo().getClientKeyData() != null) {
            this.withKeyManagers(createKeyManagers(cluster, user));
        }
        // A null password is stored as is. hasPassword() then keeps it out of build().
        this.withPassword(user.getUserInfo().getPassword());

        if (cluster.getClusterInfo().getCertificateAuthorityData() != null) {
            final String caCert = cluster.getClusterInfo().getCertificateAuthorityData();
            // certificate-authority-data is base64 text. The MIME decoder accepts line breaks and
            // skips characters outside the base64 alphabet, so wrapped values decode as well. The
            // stream reads from the decoded bytes held in memory.
            final byte[] caCertData = Base64.getMimeDecoder().decode(caCert.getBytes());
            this.withSslCaCert(new ByteArrayInputStream(caCertData));
        }

        this.withUsername(user.getUserInfo().getUsername());
        if (cluster.getClusterInfo().getInsecureSkipTlsVerify() != null) {
            // The kubeconfig flag is the inverse of verifyingSsl, so insecure-skip-tls-verify true
            // gives verifyingSsl false. When the flag is absent the field stays null and the
            // ApiClient keeps its default.
            this.withVerifyingSsl(!cluster.getClusterInfo().getInsecureSkipTlsVerify());
        }
    }

    /**
     * Gets the accessToken and returns it.
     *
     * @return The accessToken.
     */
    public String buildAccessToken() {
        return accessToken;
    }

    /**
     * Sets the accessToken.
     *
     * @param accessToken The accessToken to be set.
     * @return The ApiClientBuilder to which the accessToken was set.
     */
    public ApiClientBuilder withAccessToken(String accessToken) {
        this.accessToken = accessToken;

        return this;
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Gets the apiKey and returns it.
     *
     * @return The apiKey.
     */
    public String buildApiKey() {
        return apiKey;
    }

    /**
     * Sets the apiKey.
     *
     * @param apiKey The apiKey to be set.
     * @return The ApiClientBuilder to which the apiKey was set.
     */
    public ApiClientBuilder withApiKey(String apiKey) {
        this.apiKey = apiKey;

        return this;
    }

    public boolean hasApiKey() {
        return apiKey != null;
    }

    /**
     * Gets the apiKeyPrefix and returns it.
     *
     * @return The apiKeyPrefix.
     */
    public String buildApiKeyPrefix() {
        return apiKeyPrefix;
    }

    /**
     * Sets the apiKeyPrefix.
     *
     * @param apiKeyPrefix The apiKeyPrefix to be set.
     * @return The ApiClientBuilder to which the apiKeyPrefix was set.
     */
    public ApiClientBuilder withApiKeyPrefix(String apiKeyPrefix) {
        this.apiKeyPrefix = apiKeyPrefix;

        return this;
    }

    public boolean hasApiKeyPrefix() {
        return apiKeyPrefix != null;
    }

    /**
     * Gets the basePath and returns it.
     *
     * @return The basePath.
     */
    public String buildBasePath() {
        return basePath;
    }

    /**
     * Sets the basePath.
     *
     * @param basePath The basePath to be set.
     * @return The ApiClientBuilder to which the basePath was set.
     */
    public ApiClientBuilder withBasePath(String basePath) {
        this.basePath = basePath;

        return this;
    }

    public boolean hasBasePath() {
        return basePath != null;
    }

    /**
     * Gets the debugging and returns it.
     *
     * @return The debugging.
     */
    public Boolean buildDebugging() {
        return debugging;
    }

    /**
     * Sets the debugging.
     *
     * @param debugging The debugging to be set.
     * @return The ApiClientBuilder to which the debugging was set.
     */
    public ApiClientBuilder withDebugging(Boolean debugging) {
        this.debugging = debugging;

        return this;
    }

    public boolean hasDebugging() {
        return debugging != null;
    }

    /**
     * Gets the keyManagers and returns it.
     *
     * @return The keyManagers.
     */
    public KeyManager[] buildKeyManagers() {
        return keyManagers;
    }

    /**
     * Sets the keyManagers.
     *
     * @param keyManagers The keyManagers to be set.
     * @return The ApiClientBuilder to which the keyManagers was set.
     */
    public ApiClientBuilder withKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;

        return this;
    }

    public boolean hasKeyManagers() {
        // An empty array counts as absent, so it never reaches the ApiClient.
        return keyManagers != null && keyManagers.length > 0;
    }

    /**
     * Gets the password and returns it.
     *
     * @return The password.
     */
    public String buildPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password The password to be set.
     * @return The ApiClientBuilder to which the password was set.
     */
    public ApiClientBuilder withPassword(String password) {
        this.password = password;

        return this;
    }

    public boolean hasPassword() {
        return password != null;
    }

    /**
     * Gets the sslCaCert and returns it.
     *
     * @return The sslCaCert.
     */
    public InputStream buildSslCaCert() {
        return sslCaCert;
    }

    /**
     * Sets the sslCaCert.
     *
     * @param sslCaCert The sslCaCert to be set.
     * @return The ApiClientBuilder to which the sslCaCert was set.
     */
    public ApiClientBuilder withSslCaCert(InputStream sslCaCert) {
        this.sslCaCert = sslCaCert;

        return this;
    }

    public boolean hasSslCaCert() {
        return sslCaCert != null;
    }

    /**
     * Gets the username and returns it.
     *
     * @return The username.
     */
    public String buildUsername() {
        return username;
    }

    /**
     * Sets the username.
     *
     * @param username The username to be set.
     * @return The ApiClientBuilder to which the username was set.
     */
    public ApiClientBuilder withUsername(String username) {
        this.username = username;

        return this;
    }

    public boolean hasUsername() {
        return username != null;
    }

    /**
     * Gets the verifyingSsl and returns it.
     *
     * @return The verifyingSsl.
     */
    public Boolean buildVerifyingSsl() {
        return verifyingSsl;
    }

    /**
     * Sets the verifyingSsl.
     *
     * @param verifyingSsl The verifyingSsl to be set.
     * @return The ApiClientBuilder to which the verifyingSsl was set.
     */
    public ApiClientBuilder withVerifyingSsl(Boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;

        return this;
    }

    public boolean hasVerifyingSsl() {
        return verifyingSsl != null;
    }

    /**
     * Construct a new instance of ApiClient from the parameters of this builder.
     *
     * @return The newly created ApiClient.
     */
    public ApiClient build() {
        final ApiClient apiClient = new ApiClient();

        if (hasAccessToken()) {
            apiClient.setAccessToken(buildAccessToken());
        }
        if (hasApiKey()) {
            apiClient.setApiKey(buildApiKey());
        }
        if (hasApiKeyPrefix()) {
            apiClient.setApiKeyPrefix(buildApiKeyPrefix());
        }
        if (hasBasePath()) {
            apiClient.setBasePath(buildBasePath());
        }
        if (hasDebugging()) {
            apiClient.setDebugging(buildDebugging());
        }
        if (hasKeyManagers()) {
            apiClient.setKeyManagers(buildKeyManagers());
        }
        if (hasPassword()) {
            apiClient.setPassword(buildPassword());
        }
        if (hasSslCaCert()) {
            apiClient.setSslCaCert(buildSslCaCert());
        }
        if (hasUsername()) {
            apiClient.setUsername(buildUsername());
        }
        if (hasVerifyingSsl()) {
            apiClient.setVerifyingSsl(buildVerifyingSsl());
        }

        // This must run after the API key and prefix setters above. When both username and
        // password are set, the Basic credentials overwrite any bearer token. Example: "admin" and
        // "secret" are joined as "admin:secret" and encoded as "YWRtaW46c2VjcmV0".
        if (hasUsername() && hasPassword()) {
            apiClient.setApiKeyPrefix("Basic");
            // getBytes() and new String() both use the platform default charset.
            apiClient.setApiKey(new String(Base64.getEncoder().encode((buildUsername() + ":" + buildPassword()).getBytes())));
        }

        return apiClient;
    }

    /**
     * Returns the first context in list order. An empty list throws instead of returning null.
     */
    private Context getAnyContext(KubeConfig kubeConfig) throws Exception {
        final List<Context> contexts = kubeConfig.getContexts();

        if (contexts.isEmpty()) {
            throw new Exception("No context found.");
        }

        return contexts.get(0);
    }

    private Context getContext(String contextName, KubeConfig kubeConfig) throws Exception {
        final Context context = kubeConfig.getContext(contextName);

        if (context == null) {
            throw new Exception("Context " + contextName + " not found.");
        }

        return context;
    }

    private Cluster getCluster(String clusterName, KubeConfig kubeConfig) throws Exception {
        final Cluster cluster = kubeConfig.getCluster(clusterName);

        if (cluster == null) {
            throw new Exception("Cluster " + clusterName + " not found.");
        }

        return cluster;
    }

    private User getUser(String userName, KubeConfig kubeConfig) throws Exception {
        final User user = kubeConfig.getUser(userName);

        if (user == null) {
            throw new Exception("User " + userName + " not found.");
        }

        return user;
    }

    /**
     * Builds key managers from the user's client certificate and key, both base64 text as in a
     * kubeconfig. The key is read as an RSA key and the key store gets an empty passphrase.
     */
    private KeyManager[] createKeyManagers(Cluster cluster, User user) throws Exception {
        final byte[] clientCertificateData = Base64.getMimeDecoder().decode(user.getUserInfo().getClientCertificateData().getBytes());
        final byte[] clientKeyData = Base64.getMimeDecoder().decode(user.getUserInfo().getClientKeyData().getBytes());

        return SSLUtils.keyManagers(clientCertificateData, clientKeyData, "RSA", "", null, null);
    }

}
