/*
 * Models a user's role on one project inside a datalake, adding a project name to the inherited
 * Permission fields. The role is limited to ProjectManager or ProjectAccess. generateDbName
 * combines the user id, datalake and project, so the key differs from a DatalakePermission key by
 * its prefix and extra segment.
 */
package com.torsarex.bdl.permissions.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@ApiModel(description = "Permission for access to a project. Datalake admins have ProjectManager access by default to all project or that datalake.")
public class ProjectPermission extends Permission {

	public static final String PROJECT_USER_ROLE_MANAGER = "ProjectManager";
	public static final String PROJECT_USER_ROLE_ACCESS = "ProjectAccess";
	public static final String PROJECT_USER_ROLE_NONE = "None";

	@NotNull
	@Pattern(regexp = "^" + PROJECT_USER_ROLE_MANAGER + "|" + PROJECT_USER_ROLE_ACCESS + "$")
	@ApiModelProperty(value = "The role for the user", allowableValues = PROJECT_USER_ROLE_MANAGER + "," + PROJECT_USER_ROLE_ACCESS)
	private String userRole;
	/**
	 * This field has no validation annotation. If it is null, string concatenation puts "null"
	 * into the generated key.
	 */
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@Override
	public String generateDbName() {
	    // For user 7, datalake sales and project p1, this gives Project_7_sales_p1.
	    return "Project_" + getUserId() + "_" + getDatalakeName() + "_" + getProjectName();
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
}
