/*
 * Request model for a job that creates a datalake and then the projects and applications described
 * by the nested project onboarding jobs. Validation cascades into the datalake and into each
 * nested job. The database name is built from the owner id and the job name.
 */
package com.torsarex.bdl.jobs.common.model;

import com.torsarex.bdl.datalakes.common.model.Datalake;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ApiModel(description = "Job used to create a datalake alongside projects and applications, in a single operation.")
public class DatalakeOnboardingJob extends Job {
	
	@NotNull
	@Valid
	private Datalake datalake;
	
	/**
	 * This field has no validation, so it may be null, and generateDbName then yields "null_"
	 * followed by the name.
	 */
	private Integer userOwnerId;
	
	@NotNull
	@Valid
	@ApiModelProperty("A list of project onboarding jobs, presenting the projects and applications that need to " +
			"be created alongside the datalake, after it has finished.")
	private ProjectOnboardingJob[] projectOnboardingJobs;
	
	@Override
	public String generateDbName() {
		// For example, owner 7 and name "sales" give "7_sales".
		return userOwnerId + "_" + getName();
	}
	
	public Datalake getDatalake() {
		return datalake;
	}
	
	public void setDatalake(Datalake datalake) {
		this.datalake = datalake;
	}
	
	public Integer getUserOwnerId() {
		return userOwnerId;
	}
	
	public void setUserOwnerId(Integer userOwnerId) {
		this.userOwnerId = userOwnerId;
	}
	
	public ProjectOnboardingJob[] getProjectOnboardingJobs() {
		return projectOnboardingJobs;
	}
	
	public void setProjectOnboardingJobs(ProjectOnboardingJob[] projectOnboardingJobs) {
		this.projectOnboardingJobs = projectOnboardingJobs;
	}
	
}
