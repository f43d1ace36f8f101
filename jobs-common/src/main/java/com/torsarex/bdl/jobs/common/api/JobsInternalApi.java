/*
 * Declares the HTTP contract for deleting every project onboarding job tied to one datalake, under
 * a shared internal base path that any implementer or client inherits.
 */
package com.torsarex.bdl.jobs.common.api;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Internal API to interact with project onboarding jobs.
 */
@SuppressWarnings("unused")
@RequestMapping(JobsInternalApi.internalApiPath)
public interface JobsInternalApi {
	String internalApiPath = "/internal-api/v1/jobs";

	/**
	 * The full route is /internal-api/v1/jobs/projectOnboardingJob/{datalakeName}, and the last
	 * path segment fills datalakeName.
	 */
	@DeleteMapping("/projectOnboardingJob/{datalakeName}")
	void deleteAllProjectOnboardingJobsForDatalake(@PathVariable String datalakeName);
}
