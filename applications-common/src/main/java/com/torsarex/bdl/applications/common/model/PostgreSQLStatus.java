package com.torsarex.bdl.applications.common.model;

/**
 * Adds nothing; it exists as the named Jackson subtype for PostgreSQL status.
 */
public class PostgreSQLStatus extends ApplicationStatus {

}
