/*
 * Describes a datalake both as a Couchbase document and as a Swagger-documented API model, with
 * bean validation constraints that are checked wherever the object is validated. The document key
 * is generated from name. Three fields (id, shared bucket information and created resources) are
 * hidden from JSON. Firewall rules and the provider configuration are validated in cascade through
 * @Valid, and the status values are given by four string constants.
 */
package com.torsarex.bdl.datalakes.common.model;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.data.annotation.Id;
import org.springframework.data.couchbase.core.mapping.Document;
import org.springframework.data.couchbase.core.mapping.id.GeneratedValue;
import org.springframework.data.couchbase.core.mapping.id.GenerationStrategy;
import org.springframework.data.couchbase.core.mapping.id.IdAttribute;

@Document
@ApiModel(description = "A datalake encapsulate an internal Kubernetes cluster and a location for data management operations." +
        " It represents the parent for projects.")
public class Datalake {
    // Document id is built from the @IdAttribute field(s)
    @Id
    @GeneratedValue(strategy = GenerationStrategy.USE_ATTRIBUTES)
    @JsonIgnore
    private String id;

    /**
     * The pattern allows 3 to 14 characters: a lowercase first letter, then lowercase letters,
     * digits or hyphens, and a letter or digit at the end. For example, "lake-01" passes, "ab" is
     * too short and "lake-" fails because it ends in a hyphen.
     */
    @IdAttribute
    @NotNull
    @Pattern(regexp="^[a-z][-a-z0-9]{1,12}[a-z0-9]$")
    @ApiModelProperty("The name under which the datalake is identified in the application. It must be globally unique.")
    private String name;

    @ApiModelProperty("The owner of the datalake. " +
            "It is populated with the user id of the user that creates it and cannot be changed.")
    private Integer userOwnerId;

    /**
     * This is free text with no constraint on it; the documented values are the DATALAKE_STATUS_*
     * constants below.
     */
    @ApiModelProperty(value = "The current status of the datalake." , allowableValues = "running,creating,deleting,ongoing_change")
    private String status;

    /**
     * Boxed types are used here and for totalGbOfRam, so either value can be null until it is set.
     */
    @ApiModelProperty("Current total number of cores of the Kubernetes cluster, that can be used by applications." +
            " It is automatically kept up-to-date following operations on the datalake.")
    private Integer totalNumberOfCores;

    @ApiModelProperty("Current total number of gigabytes of RAM of the Kubernetes cluster, that can be used by applications." +
            " It is automatically kept up-to-date following operations on the datalake.")
    private Double totalGbOfRam;

    @NotNull
    @ApiModelProperty("The name of the credential to be used when interacting with the environment where the" +
            " Kubernetes cluster and data reside. A credential with this name needs to have been previously created" +
            " by the user that also creates the datalake.")
    private String credentialsName;

    @Valid
    @ApiModelProperty("Firewall rules that are applied, allowing access to resources, affecting all projects and applications.")
    private FirewallRule [] firewallRules;

    @Valid
    @NotNull
    @ApiModelProperty("Valid configuration for the underlying systems.")
    private InfrastructureProviderConfiguration infrastructureProviderConfiguration;

    @ApiModelProperty("Status of the current operation that is currently being executed."  )
    private DatalakeCurrentOperationStatus datalakeCurrentOperationStatus;

    /**
     * Jackson leaves this out of request and response bodies, so the bucket URI and credential are
     * not exposed through this model.
     */
    @JsonIgnore
    private DatalakeSharedBucketInformation datalakeSharedBucketInformation;

    /**
     * This is also hidden from JSON. It is declared as HashMap, so the setter accepts only that
     * concrete type.
     */
    @JsonIgnore
    private HashMap<String,String>  createdResources;

    /**
     * Nothing in this class checks status against these four values; they mirror the
     * allowableValues list on status.
     */
    public final static String DATALAKE_STATUS_RUNNING = "running";
    public final static String DATALAKE_STATUS_CREATING = "creating";
    public final static String DATALAKE_STATUS_DELETING = "deleting";
    public final static String DATALAKE_STATUS_ONGOING_CHANGE = "ongoing_change";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUserOwnerId(Integer userOwnerId) {
        this.userOwnerId = userOwnerId;
    }

    public Integer getUserOwnerId() {
        return userOwnerId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


    public void setInfrastructureProviderConfiguration(InfrastructureProviderConfiguration infrastructureProviderConfiguration) {
        this.infrastructureProviderConfiguration = infrastructureProviderConfiguration;
    }

    public InfrastructureProviderConfiguration getInfrastructureProviderConfiguration() {
        return infrastructureProviderConfiguration;
    }

    public void setTotalNumberOfCores(Integer totalNumberOfCores) {
        this.totalNumberOfCores = totalNumberOfCores;
    }

    public Integer getTotalNumberOfCores() {
        return totalNumberOfCores;
    }

    public void setTotalGbOfRam(Double totalGbOfRam) {
        this.totalGbOfRam = totalGbOfRam;
    }

    public Double getTotalGbOfRam() {
        return totalGbOfRam;
    }

    public void setCredentialsName(String credentialsName) {
        this.credentialsName = credentialsName;
    }

    public String getCredentialsName() {
        return credentialsName;
    }

    public DatalakeCurrentOperationStatus getDatalakeCurrentOperationStatus() {
        return datalakeCurrentOperationStatus;
    }

    public void setDatalakeCurrentOperationStatus(DatalakeCurrentOperationStatus datalakeCurrentOperationStatus) {
        this.datalakeCurrentOperationStatus = datalakeCurrentOperationStatus;
    }

    public DatalakeSharedBucketInformation getDatalakeSharedBucketInformation() {
        return datalakeSharedBucketInformation;
    }

    public void setDatalakeSharedBucketInformation(DatalakeSharedBucketInformation datalakeSharedBucketInformation) {
        this.datalakeSharedBucketInformation = datalakeSharedBucketInformation;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes made by the caller alter this
     * datalake.
     */
    public FirewallRule[] getFirewallRules() {
        return firewallRules;
    }

    public void setFirewallRules(FirewallRule[] firewallRules) {
        this.firewallRules = firewallRules;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored map itself, so entries the caller adds or removes show up in this
     * datalake.
     */
    public HashMap<String, String> getCreatedResources() {
        return createdResources;
    }

    public void setCreatedResources(HashMap<String, String> createdResources) {
        this.createdResources = createdResources;
    }
}
