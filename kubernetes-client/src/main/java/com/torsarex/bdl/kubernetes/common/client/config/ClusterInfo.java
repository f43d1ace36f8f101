/*
 * Holds how to reach one cluster: the API server URL, the certificate authority data and the
 * skip-verify flag. The two hyphenated kubeconfig keys are set on the getters, and reading goes
 * through ClusterInfoBuilder.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How to reach a cluster: the API server address and how to trust it.
 */
@JsonDeserialize(builder = ClusterInfoBuilder.class)
public class ClusterInfo {

    private String certificateAuthorityData;

    /**
     * A Boolean rather than a boolean, so null (key absent from the kubeconfig) stays distinct
     * from an explicit false.
     */
    private Boolean insecureSkipTlsVerify;

    private String server;

    /**
     * Written under the kubeconfig key name; in a kubeconfig this field holds Base64 of the PEM,
     * not a file path.
     */
    @JsonProperty("certificate-authority-data")
    public String getCertificateAuthorityData() {
        return certificateAuthorityData;
    }

    public void setCertificateAuthorityData(String certificateAuthorityData) {
        this.certificateAuthorityData = certificateAuthorityData;
    }

    @JsonProperty("insecure-skip-tls-verify")
    public Boolean getInsecureSkipTlsVerify() {
        return insecureSkipTlsVerify;
    }

    public void setInsecureSkipTlsVerify(Boolean insecureSkipTlsVerify) {
        this.insecureSkipTlsVerify = insecureSkipTlsVerify;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
