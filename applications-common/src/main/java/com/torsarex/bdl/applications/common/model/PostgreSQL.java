/*
 * PostgreSQL application type whose constructor hands the base a new PostgreSQLStatus.
 */
package com.torsarex.bdl.applications.common.model;

public class PostgreSQL extends Application<PostgreSQLConfiguration, PostgreSQLStatus> {
    public PostgreSQL() {
        super(new PostgreSQLStatus());
    }
}
