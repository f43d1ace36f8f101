/*
 * Holds the access key id and secret access key for the EKS provider. Both fields carry @NotNull,
 * so a bean validator rejects the object when either is missing, though the setters accept null.
 * The configuration class it returns pairs these credentials with EKS datalake settings.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;

import javax.validation.constraints.NotNull;

public class EKSCredentials extends InfrastructureProviderCredentials {

    @NotNull
    private String accessKeyId;

    @NotNull
    private String secretAccessKey;

    @Override
    public Class associatedInfrastructureProviderDatalakeConfiguration() {
        return EKSConfiguration.class;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }
}
