/*
 * Models a user's role on a datalake, building on the fields inherited from Permission. The role
 * must be one of two named roles, and a storage key is derived from the user id and datalake name.
 */
package com.torsarex.bdl.permissions.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@ApiModel(description = "Permission for access to a datalake")
public class DatalakePermission extends Permission{

	public static final String DATALAKE_USER_ROLE_OWNER = "DatalakeOwner";
	public static final String DATALAKE_USER_ROLE_MANAGER = "DatalakeManager";
	public static final String DATALAKE_USER_ROLE_NONE = "None";

	@NotNull
	@Pattern(regexp = "^" + DATALAKE_USER_ROLE_OWNER + "|" + DATALAKE_USER_ROLE_MANAGER + "$")
	@ApiModelProperty(value = "The role for the user.", allowableValues = DATALAKE_USER_ROLE_OWNER + "," + DATALAKE_USER_ROLE_MANAGER)
	private String userRole;

	@Override
	public String generateDbName() {
	    // For user 7 on datalake sales, this gives Datalake_7_sales.
	    return "Datalake_" + getUserId() + "_" + getDatalakeName();
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
}
