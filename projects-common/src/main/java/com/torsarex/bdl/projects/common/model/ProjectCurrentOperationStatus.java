/*
 * Tracks the progress of a project's running operation. The stage counters and failure flag are
 * exposed in JSON, while the last error, stage name and retry count stay internal.
 */
package com.torsarex.bdl.projects.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ProjectCurrentOperationStatus {

    @JsonIgnore
    private String lastError;

    @JsonIgnore
    private String stage;

    @JsonIgnore
    private Integer numberOfRetries;

    private Integer currentStage;

    private Integer totalStages;

    private Boolean hasFailed;

    /**
     * The no-argument constructor lets Jackson create the object before filling in the visible
     * fields.
     */
    public ProjectCurrentOperationStatus() {

    }

    /**
     * Arguments follow field order; for example, (null, "init", 0, 1, 3, false) describes stage 1
     * of 3 with no retries and no failure.
     */
    public ProjectCurrentOperationStatus(String lastError, String stage, Integer numberOfRetries, Integer currentStage, Integer totalStages, Boolean hasFailed) {
        this.lastError = lastError;
        this.stage = stage;
        this.numberOfRetries = numberOfRetries;
        this.currentStage = currentStage;
        this.totalStages = totalStages;
        this.hasFailed = hasFailed;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public Integer getNumberOfRetries() {
        return numberOfRetries;
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    public Integer getCurrentStage() {
        return currentStage;
    }

    public void setCurrentStage(Integer currentStage) {
        this.currentStage = currentStage;
    }

    public Integer getTotalStages() {
        return totalStages;
    }

    public void setTotalStages(Integer totalStages) {
        this.totalStages = totalStages;
    }

    public Boolean getHasFailed() {
        return hasFailed;
    }

    public void setHasFailed(Boolean hasFailed) {
        this.hasFailed = hasFailed;
    }
}
