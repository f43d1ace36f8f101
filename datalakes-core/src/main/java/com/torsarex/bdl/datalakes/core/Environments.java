/*
 * Holds the short string codes for the development, integration and production environments.
 */
package com.torsarex.bdl.datalakes.core;

public class Environments {

  public static final String Development = "dev";
  public static final String Integration = "int";
  public static final String Production = "prod";
}
