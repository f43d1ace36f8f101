package com.torsarex.bdl.permissions.common.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * Base of the datalake and project permissions: which user holds it, on which datalake.
 */
public abstract class Permission {

	@NotNull
	@ApiModelProperty("The user that holds the permission.")
	private Integer userId;

	@NotNull
	@ApiModelProperty("The datalake on which the permission applies.")
	private String datalakeName;

	/**
	 * The name under which the permission is stored.
	 */
	public abstract String generateDbName();

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getDatalakeName() {
		return datalakeName;
	}

	public void setDatalakeName(String datalakeName) {
		this.datalakeName = datalakeName;
	}
}
