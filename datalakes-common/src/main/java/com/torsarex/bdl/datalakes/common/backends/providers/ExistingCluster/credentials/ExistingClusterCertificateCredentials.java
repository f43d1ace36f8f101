package com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials;

import javax.validation.constraints.NotNull;

public class ExistingClusterCertificateCredentials extends ExistingClusterCredentials {

    /**
     * Base64 text of the client certificate, as client-certificate-data in a kubeconfig.
     */
    @NotNull
    private String clientCertificateData;

    /**
     * Base64 text of the client key, as client-key-data in a kubeconfig.
     */
    @NotNull
    private String clientKeyData;

    public String getClientCertificateData() {
        return clientCertificateData;
    }

    public void setClientCertificateData(String clientCertificateData) {
        this.clientCertificateData = clientCertificateData;
    }

    public String getClientKeyData() {
        return clientKeyData;
    }

    public void setClientKeyData(String clientKeyData) {
        this.clientKeyData = clientKeyData;
    }
}
