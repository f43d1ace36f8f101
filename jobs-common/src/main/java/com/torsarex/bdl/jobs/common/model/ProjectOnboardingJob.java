/*
 * Request model for a job that creates one project and its applications inside a named datalake.
 * The datalake name must be present but gets no deeper validation, while the project and each
 * application are validated recursively. The datalake name also prefixes the generated database
 * name.
 */
package com.torsarex.bdl.jobs.common.model;

import com.torsarex.bdl.applications.common.model.Application;
import com.torsarex.bdl.projects.common.model.Project;

import io.swagger.annotations.ApiModel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ApiModel(description = "Job for creating a project together with applications.")
public class ProjectOnboardingJob extends Job {
	
	@NotNull
	private String datalakeName;
	
	@NotNull
	@Valid
	private Project project;
	
	@NotNull
	@Valid
	private Application[] applications;
	
	@Override
	public String generateDbName() {
		// For example, datalake "lake1" and name "etl" give "lake1_etl".
		return datalakeName + "_" + getName();
	}
	
	public String getDatalakeName() {
		return datalakeName;
	}
	
	public void setDatalakeName(String datalakeName) {
		this.datalakeName = datalakeName;
	}
	
	public Project getProject() {
		return project;
	}
	
	public void setProject(Project project) {
		this.project = project;
	}
	
	public Application[] getApplications() {
		return applications;
	}
	
	public void setApplications(Application[] applications) {
		this.applications = applications;
	}
	
}
