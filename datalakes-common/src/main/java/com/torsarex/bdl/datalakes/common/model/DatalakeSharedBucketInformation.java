/*
 * Gives the URI of a datalake's shared bucket and the credential needed to read it. Datalake marks
 * its reference to this class with @JsonIgnore, so it does not reach JSON through Datalake.
 */
package com.torsarex.bdl.datalakes.common.model;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Information about the shared bucket associated with the datalake, in order to be able to access it.")
public class DatalakeSharedBucketInformation {

    @ApiModelProperty("The actual location of the bucket.")
    private String bucketUri;

    /**
     * The declared type is InfrastructureProviderCredentials, so any subtype of it can be stored
     * here.
     */
    @ApiModelProperty("Credential to be used in order to access data from bucket location.")
    private InfrastructureProviderCredentials credential;

    public String getBucketUri() {
        return bucketUri;
    }

    public void setBucketUri(String bucketUri) {
        this.bucketUri = bucketUri;
    }

    public InfrastructureProviderCredentials getCredential() {
        return credential;
    }

    public void setCredential(InfrastructureProviderCredentials credential) {
        this.credential = credential;
    }
}
