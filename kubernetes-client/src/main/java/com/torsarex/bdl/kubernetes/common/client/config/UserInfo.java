/*
 * Holds the credentials of one kubeconfig user. ApiClientBuilderTest shows how they are used: a
 * token gives a Bearer key, a username and password give a Basic key, and certificate and key data
 * give key managers.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The credentials of a kubeconfig user: a token, a username and password, or a client certificate and key.
 */
@JsonDeserialize(builder = UserInfoBuilder.class)
public class UserInfo {

    /**
     * Base64 of the PEM certificate bytes, as the test builds it from its client.crt resource.
     */
    private String clientCertificateData;

    /**
     * Base64 of the PEM private key, paired with clientCertificateData; neither is useful alone.
     */
    private String clientKeyData;

    /**
     * Used together with username: "admin" and "secret" become the Basic key Base64 of
     * "admin:secret".
     */
    private String password;

    /**
     * Becomes the API key with prefix "Bearer" when set.
     */
    private String token;

    private String username;

    @JsonProperty("client-certificate-data")
    public String getClientCertificateData() {
        return clientCertificateData;
    }

    public void setClientCertificateData(String clientCertificateData) {
        this.clientCertificateData = clientCertificateData;
    }

    @JsonProperty("client-key-data")
    public String getClientKeyData() {
        return clientKeyData;
    }

    public void setClientKeyData(String clientKeyData) {
        this.clientKeyData = clientKeyData;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
