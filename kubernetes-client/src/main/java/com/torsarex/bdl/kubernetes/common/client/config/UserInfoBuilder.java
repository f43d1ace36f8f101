package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Jackson builder for user credentials. password, token and username take their JSON keys from the
 * setter names. The certificate and key fields need hyphenated keys through JsonProperty.
 */
@JsonPOJOBuilder
public class UserInfoBuilder {

    private String clientCertificateData;
    private String clientKeyData;
    private String password;
    private String token;
    private String username;

    /**
     * Class constructor.
     */
    public UserInfoBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param userInfo Object from which inner values should be pre-initialized.
     */
    public UserInfoBuilder(UserInfo userInfo) {
        // Copies every credential field from the argument. A null argument throws
        // NullPointerException.
        this.withClientCertificateData(userInfo.getClientCertificateData());
        this.withClientKeyData(userInfo.getClientKeyData());
        this.withPassword(userInfo.getPassword());
        this.withToken(userInfo.getToken());
        this.withUsername(userInfo.getUsername());
    }

    /**
     * Gets the clientCertificateData and returns it.
     *
     * @return The clientCertificateData.
     */
    public String buildClientCertificateData() {
        return clientCertificateData;
    }

    /**
     * Sets the clientCertificateData.
     *
     * @param clientCertificateData The clientCertificateData value to be set.
     * @return The UserInfoBuilder to which the clientCertificateData was set.
     */
    @JsonProperty("client-certificate-data")
    public UserInfoBuilder withClientCertificateData(String clientCertificateData) {
        // Holds the base64 text exactly as given. ApiClientBuilder requests key managers only when
        // this value and the client key data are both non-null.
        this.clientCertificateData = clientCertificateData;

        return this;
    }

    public boolean hasClientCertificateData() {
        return clientCertificateData != null;
    }

    /**
     * Gets the clientKeyData and returns it.
     *
     * @return The clientKeyData.
     */
    public String buildClientKeyData() {
        return clientKeyData;
    }

    /**
     * Sets the clientKeyData.
     *
     * @param clientKeyData The clientKeyData value to be set.
     * @return The UserInfoBuilder to which the clientKeyData was set.
     */
    @JsonProperty("client-key-data")
    public UserInfoBuilder withClientKeyData(String clientKeyData) {
        this.clientKeyData = clientKeyData;

        return this;
    }

    public boolean hasClientKeyData() {
        return clientKeyData != null;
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
     * @param password The password value to be set.
     * @return The UserInfoBuilder to which the password was set.
     */
    public UserInfoBuilder withPassword(String password) {
        this.password = password;

        return this;
    }

    public boolean hasPassword() {
        return password != null;
    }

    /**
     * Gets the token and returns it.
     *
     * @return The token.
     */
    public String buildToken() {
        return token;
    }

    /**
     * Sets the token.
     *
     * @param token The token value to be set.
     * @return The UserInfoBuilder to which the token was set.
     */
    public UserInfoBuilder withToken(String token) {
        this.token = token;

        return this;
    }

    public boolean hasToken() {
        return token != null;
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
     * @param username The username value to be set.
     * @return The UserInfoBuilder to which the username was set.
     */
    public UserInfoBuilder withUsername(String username) {
        this.username = username;

        return this;
    }

    public boolean hasUsername() {
        return username != null;
    }

    /**
     * Construct a new instance of UserInfo from the parameters of this builder.
     *
     * @return The newly created UserInfo.
     */
    public UserInfo build() {
        // Every build returns a new UserInfo, and null fields are passed through unchanged.
        final UserInfo userInfo = new UserInfo();
        userInfo.setClientCertificateData(buildClientCertificateData());
        userInfo.setClientKeyData(buildClientKeyData());
        userInfo.setPassword(buildPassword());
        userInfo.setToken(buildToken());
        userInfo.setUsername(buildUsername());

        return userInfo;
    }

}
