/*
 * Progress snapshot of a job. @JsonIgnore hides the first three properties from JSON, so
 * serialized output shows only the stage counters and the failed and finished flags, while the
 * retry count, stage name and last error stay internal. Values are set through the all-fields
 * constructor or the setters, and nothing checks that they agree with each other.
 */
package com.torsarex.bdl.jobs.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class JobStatus {
	@JsonIgnore
	private String lastError;
	@JsonIgnore
	private String stage;
	@JsonIgnore
	private Integer numberOfRetries;
	
	/**
	 * Read together with totalStages, for example 2 of 5. Nothing checks that currentStage is no
	 * greater than totalStages.
	 */
	private Integer currentStage;
	
	private Integer totalStages;
	/**
	 * These are boxed types, so each flag can be null as well as true or false.
	 */
	private Boolean hasFailed;
	private Boolean hasFinished;
	
	public JobStatus(String lastError, String stage, Integer numberOfRetries, Integer currentStage, Integer totalStages, Boolean hasFailed, Boolean hasFinished) {
		this.lastError = lastError;
		this.stage = stage;
		this.numberOfRetries = numberOfRetries;
		this.currentStage = currentStage;
		this.totalStages = totalStages;
		this.hasFailed = hasFailed;
		this.hasFinished = hasFinished;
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
	
	public Boolean getHasFinished() {
		return hasFinished;
	}
	
	public void setHasFinished(Boolean hasFinished) {
		this.hasFinished = hasFinished;
	}
	
}
