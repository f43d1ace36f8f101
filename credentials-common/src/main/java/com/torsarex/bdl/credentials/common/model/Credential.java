/*
 * Holds one external credential as a Couchbase document that also serves as the API model. Its
 * document key sits in dbName, which is hidden from JSON. That key can be built from the owner id
 * and the name with generateDbName.
 */
package com.torsarex.bdl.credentials.common.model;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.data.annotation.Id;
import org.springframework.data.couchbase.core.mapping.Document;

@Document
@ApiModel(description = "An external credential, to be used in order to create or delete resources automatically.")
public class Credential {

    /**
     * The document key, kept out of JSON, so API callers can neither see nor set it.
     */
    @JsonIgnore
    @Id
    private String dbName;

    @NotNull
    @Pattern(regexp = "^[a-z][-a-z0-9]{1,28}[a-z0-9]$")
    @ApiModelProperty("Name to uniquely identify the credential, for a given user.")
    private String name;

    @ApiModelProperty("The owner of the credential, set automatically to the user id that creates it.")
    private Integer userOwnerId;

    @Valid
    @ApiModelProperty("The actual external credentials that are securely stored and used.")
    private InfrastructureProviderCredentials credentials;

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUserOwnerId() {
        return userOwnerId;
    }

    public void setUserOwnerId(Integer userOwnerId) {
        this.userOwnerId = userOwnerId;
    }

    public InfrastructureProviderCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(InfrastructureProviderCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * For example, owner 42 and name "aws-prod" give "42_aws-prod"; a null owner id throws
     * NullPointerException when it is unboxed.
     */
    public static String generateDbName(Integer userOwnerId, String name) {
        return Integer.toString(userOwnerId) + "_" + name;
    }
}
