/*
 * Holds the progress of the operation currently running on a datalake. Jackson exposes only the
 * stage counters and the failure flag. The error text, stage name and retry count are kept off
 * JSON with @JsonIgnore.
 */
package com.torsarex.bdl.datalakes.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class DatalakeCurrentOperationStatus {

    /**
     * This field, stage and numberOfRetries are skipped by Jackson, so clients only see the
     * numeric progress.
     */
    @JsonIgnore
    private String lastError;

    @JsonIgnore
    private String stage;

    @JsonIgnore
    private Integer numberOfRetries;

    /**
     * With totalStages, this lets a client show progress; for example, 2 of 5 means the second of
     * five stages.
     */
    private Integer currentStage;

    private Integer totalStages;

    private Boolean hasFailed;

    /**
     * This no-argument constructor lets Jackson and other frameworks create an instance before
     * they fill it through the setters.
     */
    public DatalakeCurrentOperationStatus(){}

    /**
     * The arguments are assigned in the same order as the fields. Any of them may be null, because
     * all the fields are boxed types.
     */
    public DatalakeCurrentOperationStatus(String lastError, String stage, Integer numberOfRetries, Integer currentStage, Integer totalStages, Boolean hasFailed) {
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
