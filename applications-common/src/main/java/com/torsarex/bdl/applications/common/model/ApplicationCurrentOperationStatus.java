/*
 * Reports the progress of an operation as a plain bean. The fields lastError, stage and
 * numberOfRetries are marked @JsonIgnore, so Jackson leaves them out when it writes or reads JSON.
 * Only currentStage, totalStages and hasFailed cross the wire. The no-argument constructor and the
 * setters let Jackson build the object, and the full constructor fills all six fields in code.
 */
package com.torsarex.bdl.applications.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ApplicationCurrentOperationStatus {

    /**
     * Because these fields are ignored, an object read from JSON keeps them null; only the
     * constructor or the setters can fill them.
     */
    @JsonIgnore
    private String lastError;

    @JsonIgnore
    private String stage;

    @JsonIgnore
    private Integer numberOfRetries;

    /**
     * These are boxed types, so a missing JSON property stays null instead of becoming 0 or false.
     */
    private Integer currentStage;

    private Integer totalStages;

    private Boolean hasFailed;

    /**
     * Jackson instantiates through this constructor and then applies the setters.
     */
    public ApplicationCurrentOperationStatus() {
    }

    public ApplicationCurrentOperationStatus(String lastError, String stage, Integer numberOfRetries, Integer currentStage, Integer totalStages, Boolean hasFailed) {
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
