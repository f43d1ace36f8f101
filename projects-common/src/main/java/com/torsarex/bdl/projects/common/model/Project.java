/*
 * Holds one project of a datalake, used both as an API payload and as a stored document. Request
 * validation covers the name format, the required quota and the firewall rules, while dbName,
 * bucket information and created resources are hidden from JSON. Status is a free string that the
 * is-methods compare against four constants. generateDbName builds a combined key from a datalake
 * name and a project name.
 */
package com.torsarex.bdl.projects.common.model;

import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.data.annotation.Id;

@ApiModel(description = "A project represents the parent for applications, " +
        "also providing a bucket to be used by them.")
public class Project {

    /**
     * Document identifier, excluded from JSON so clients never send or receive it.
     */
    @Id
    @JsonIgnore
    private String dbName;

    @ApiModelProperty(value = "The name of the datalake that will conume resources for this project.")
    private String datalakeName;

    /**
     * Accepts 3 to 13 characters: a lowercase first letter, then 1 to 11 lowercase letters, digits
     * or hyphens, then a lowercase letter or digit. For example, "abc" and "a-1" pass, while "ab",
     * "ab-" and "1ab" fail.
     */
    @NotNull
    @Pattern(regexp = "^[a-z][-a-z0-9]{1,11}[a-z0-9]$")
    @ApiModelProperty(value = "Unique name to identify the project amongst other projects belonging to the datalake.")
    private String name;

    /**
     * Not constrained by validation, so any value outside the four constants makes every is-method
     * return false.
     */
    @ApiModelProperty(value = "The current status of the project.", allowableValues = "running,creating,deleting,ongoing_change")
    private String status;

    @Valid
    @NotNull
    @ApiModelProperty(value = "The quota of resources that the project has reserved from the datalake.")
    private ProjectQuota projectQuota;

    @ApiModelProperty(value = "Status of the current operation that is currently being executed.")
    private ProjectCurrentOperationStatus projectCurrentOperationStatus;

    /**
     * The bucket location and credential stay out of JSON, so API callers do not receive them in
     * this payload.
     */
    @JsonIgnore
    private ProjectBucketInformation projectBucketInformation;

    @Valid
    @ApiModelProperty(value = "Firewall rules that are applied, allowing access to resources.")
    private FirewallRule[] firewallRules;

    /**
     * Also hidden from JSON; the keys and values are plain strings with no format enforced here.
     */
    @JsonIgnore
    private HashMap<String, String> createdResources;

    public static final String PROJECT_STATUS_RUNNING = "running";

    public static final String PROJECT_STATUS_CREATING = "creating";

    public static final String PROJECT_STATUS_DELETING = "deleting";

    public static final String PROJECT_STATUS_ONGOING_CHANGE = "ongoing_change";

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDatalakeName() {
        return datalakeName;
    }

    public void setDatalakeName(String datalakeName) {
        this.datalakeName = datalakeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProjectQuota getProjectQuota() {
        return projectQuota;
    }

    public void setProjectQuota(ProjectQuota projectQuota) {
        this.projectQuota = projectQuota;
    }

    public ProjectCurrentOperationStatus getProjectCurrentOperationStatus() {
        return projectCurrentOperationStatus;
    }

    public void setProjectCurrentOperationStatus(ProjectCurrentOperationStatus projectCurrentOperationStatus) {
        this.projectCurrentOperationStatus = projectCurrentOperationStatus;
    }

    /**
     * Joins the two names with an underscore, so datalake "lake1" and name "proj" give
     * "lake1_proj". A name that passes validation contains no underscore.
     */
    public static String generateDbName(String datalakeName, String name) {
        return datalakeName + "_" + name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ProjectBucketInformation getProjectBucketInformation() {
        return projectBucketInformation;
    }

    public void setProjectBucketInformation(ProjectBucketInformation projectBucketInformation) {
        this.projectBucketInformation = projectBucketInformation;
    }

    public FirewallRule[] getFirewallRules() {
        return firewallRules;
    }

    public void setFirewallRules(FirewallRule[] firewallRules) {
        this.firewallRules = firewallRules;
    }

    public HashMap<String, String> getCreatedResources() {
        return createdResources;
    }

    public void setCreatedResources(HashMap<String, String> createdResources) {
        this.createdResources = createdResources;
    }

    /**
     * The constant is the receiver, so a null status returns false instead of throwing; the same
     * holds for the other three checks.
     */
    public boolean isRunning() {
        return PROJECT_STATUS_RUNNING.equals(status);
    }

    public boolean isCreating() {
        return PROJECT_STATUS_CREATING.equals(status);
    }

    public boolean isDeleting() {
        return PROJECT_STATUS_DELETING.equals(status);
    }

    public boolean isOngoingChange() {
        return PROJECT_STATUS_ONGOING_CHANGE.equals(status);
    }
}
