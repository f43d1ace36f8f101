/*
 * Abstract base for per-application configuration that holds a version string; the Jackson subtype
 * entry maps the name PostgreSQLConfiguration to that class.
 */
package com.torsarex.bdl.applications.common.model;

import com.torsarex.bdl.applications.common.validator.ApplicationVersionConstraint;
import com.fasterxml.jackson.annotation.JsonSubTypes;

@JsonSubTypes({
    @JsonSubTypes.Type(value = PostgreSQLConfiguration.class, name = "PostgreSQLConfiguration")
})
public abstract class ApplicationConfiguration {
    // ApplicationVersionValidator returns true for any input, so this constraint rejects no
    // version.
    @ApplicationVersionConstraint
    protected String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
