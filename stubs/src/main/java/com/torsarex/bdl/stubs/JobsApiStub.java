package com.torsarex.bdl.stubs;

import com.torsarex.bdl.jobs.common.api.JobsInternalApi;

import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the jobs service (jobs-api). It holds no onboarding jobs, so there are none to
 * delete for a datalake.
 */
@RestController
public class JobsApiStub implements JobsInternalApi {

  @Override
  public void deleteAllProjectOnboardingJobsForDatalake(String datalakeName) {
  }
}
