/*
 * Holds two string labels for permission entity types.
 */
package com.torsarex.bdl.permissions.common.constant;

public class PermissionEntityTypes {

	public static final String PROJECT = "Project";
	public static final String DATALAKE = "Datalake";
}
