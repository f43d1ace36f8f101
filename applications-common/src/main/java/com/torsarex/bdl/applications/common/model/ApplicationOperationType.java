/*
 * Enumerates the three operations an application can go through.
 */
package com.torsarex.bdl.applications.common.model;

public enum ApplicationOperationType {
    CREATE,
    UPDATE,
    DELETE
}
