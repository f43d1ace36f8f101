package com.torsarex.bdl.jobs.common.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Base of the onboarding jobs: a named job and the status of its stages.
 */
public abstract class Job {

	@NotNull
	@Pattern(regexp = "^[a-z][-a-z0-9]{1,28}[a-z0-9]$")
	@ApiModelProperty("Name to identify the job.")
	private String name;

	@ApiModelProperty("Status of the job.")
	private JobStatus jobStatus;

	/**
	 * The name under which the job is stored.
	 */
	public abstract String generateDbName();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

}
