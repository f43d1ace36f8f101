/*
 * Collects the three fields of a kubeconfig cluster entry (CA data, skip-TLS flag, server) and
 * turns them into a new ClusterInfo. Jackson fills it through the with-prefixed setters when
 * reading a config, and ClusterBuilder fills it by copying an existing ClusterInfo.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonPOJOBuilder
public class ClusterInfoBuilder {

    private String certificateAuthorityData;
    private Boolean insecureSkipTlsVerify;
    private String server;

    public ClusterInfoBuilder() {
    }

    /**
     * All three getters are read, so clusterInfo must be non-null; ClusterBuilder calls this only
     * after its own null check.
     */
    public ClusterInfoBuilder(ClusterInfo clusterInfo) {
        this.withCertificateAuthorityData(clusterInfo.getCertificateAuthorityData());
        this.withInsecureSkipTlsVerify(clusterInfo.getInsecureSkipTlsVerify());
        this.withServer(clusterInfo.getServer());
    }

    public String buildCertificateAuthorityData() {
        return certificateAuthorityData;
    }

    /**
     * Maps the hyphenated kubeconfig key; without it, Jackson would derive the name from the
     * method.
     */
    @JsonProperty("certificate-authority-data")
    public ClusterInfoBuilder withCertificateAuthorityData(String certificateAuthorityData) {
        this.certificateAuthorityData = certificateAuthorityData;

        return this;
    }

    public boolean hasCertificateAuthorityData() {
        return certificateAuthorityData != null;
    }

    public Boolean buildInsecureSkipTlsVerify() {
        return insecureSkipTlsVerify;
    }

    /**
     * Stays null when the key is absent, and ApiClientBuilder sets SSL verification, inverted,
     * only when this is non-null.
     */
    @JsonProperty("insecure-skip-tls-verify")
    public ClusterInfoBuilder withInsecureSkipTlsVerify(Boolean insecureSkipTlsVerify) {
        this.insecureSkipTlsVerify = insecureSkipTlsVerify;

        return this;
    }

    public boolean hasInsecureSkipTlsVerify() {
        return insecureSkipTlsVerify != null;
    }

    public String buildServer() {
        return server;
    }

    public ClusterInfoBuilder withServer(String server) {
        this.server = server;

        return this;
    }

    public boolean hasServer() {
        return server != null;
    }

    /**
     * Every field is copied even when null, so a missing key stays null rather than getting a
     * default.
     */
    public ClusterInfo build() {
        final ClusterInfo clusterInfo = new ClusterInfo();
        clusterInfo.setCertificateAuthorityData(buildCertificateAuthorityData());
        clusterInfo.setInsecureSkipTlsVerify(buildInsecureSkipTlsVerify());
        clusterInfo.setServer(buildServer());

        return clusterInfo;
    }

}
