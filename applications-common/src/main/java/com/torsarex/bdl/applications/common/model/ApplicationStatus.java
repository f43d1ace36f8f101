/*
 * Abstract status base that holds the phase as a string; PostgreSQLStatus is registered as its
 * Jackson subtype.
 */
package com.torsarex.bdl.applications.common.model;

import com.torsarex.bdl.applications.common.validator.ApplicationPhaseConstraint;
import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
    @JsonSubTypes.Type(value = PostgreSQLStatus.class, name = "PostgreSQLStatus")
})
public abstract class ApplicationStatus {

    // Both constraints reject null, and the value must be a lowercase phase string: "running"
    // passes but "RUNNING" fails.
    @NotNull
    @ApplicationPhaseConstraint
    protected String phase;

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }
}
