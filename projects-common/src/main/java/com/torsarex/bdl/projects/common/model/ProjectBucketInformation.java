/*
 * Pairs a bucket URI with the infrastructure-provider credential needed to read from it.
 */
package com.torsarex.bdl.projects.common.model;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Information about the bucket associated with the project, in order to be able to access it.")
public class ProjectBucketInformation {

    /**
     * Stored as a plain string; no URI format is checked here.
     */
    @ApiModelProperty("The actual location of the bucket.")
    private String bucketUri;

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
