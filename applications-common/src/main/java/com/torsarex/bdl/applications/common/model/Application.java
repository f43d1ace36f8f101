/*
 * Base model for an application in a project, shared by the concrete application types. Each
 * subclass fixes the configuration and status types and passes its status object to the
 * constructor. Name and configuration stay null until a setter or Jackson fills them, and the
 * @NotNull checks then reject an object left that way.
 */
package com.torsarex.bdl.applications.common.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * An application installed inside a project. The applicationType JSON property selects the
 * subclass by the names below, and the subclass binds the configuration and status types.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "applicationType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = PostgreSQL.class, name = "PostgreSQL")
})
public abstract class Application<C extends ApplicationConfiguration, S extends ApplicationStatus> {

    @NotNull
    private String name;

    // @Valid cascades validation into the configuration, so its own constraints count as
    // violations of this application.
    @NotNull
    @Valid
    private C configuration;

    // Status may be null, but when present its constraints are checked too; a bad phase is
    // reported under the path status.phase.
    @Valid
    private S status;

    private ApplicationCurrentOperationStatus currentOperationStatus;

    // Protected, with no no-argument form here, so only a subclass can be instantiated and it must
    // choose the status object.
    protected Application(S status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public C getConfiguration() {
        return configuration;
    }

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }

    public S getStatus() {
        return status;
    }

    public void setStatus(S status) {
        this.status = status;
    }

    public ApplicationCurrentOperationStatus getCurrentOperationStatus() {
        return currentOperationStatus;
    }

    public void setCurrentOperationStatus(ApplicationCurrentOperationStatus currentOperationStatus) {
        this.currentOperationStatus = currentOperationStatus;
    }
}
