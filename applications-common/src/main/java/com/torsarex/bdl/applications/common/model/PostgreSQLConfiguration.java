/*
 * PostgreSQL configuration adds no fields and carries only the inherited version.
 */
package com.torsarex.bdl.applications.common.model;

public class PostgreSQLConfiguration extends ApplicationConfiguration {

}
