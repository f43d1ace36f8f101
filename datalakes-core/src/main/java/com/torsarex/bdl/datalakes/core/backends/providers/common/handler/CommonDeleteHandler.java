/*
 * Holds the delete stages that every provider shares, and leaves the bucket to the provider
 * through deleteSharedBucket. The chain starts at deleteProjectOngoingJobs, and each stage calls
 * the jobs or permissions service by datalake name and then queues its nextStep, with
 * followingStage linking the names. deleteDatalakeFromDb takes no next step, so it ends the chain.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.common.handler;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import java.util.HashMap;

/**
 * Delete stages that every provider shares: the projects' ongoing jobs, the permissions and, last,
 * the datalake record.
 */
public abstract class CommonDeleteHandler extends DatalakeOperationStageHandler {

  /**
   * Maps a stage name to the name of the stage after it, and deleteDatalakeFromDb is left out as a
   * key. It must be filled before the stage lookups run.
   */
  protected HashMap<String, String> followingStage;

  public CommonDeleteHandler(Datalake datalake, DatalakeService datalakeService,
                             InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
  }

  @Override
  public String getFollowingStageOf(String stageName) throws Exception {
    if (!followingStage.containsKey(stageName)) {
      throw new Exception("No stage follows " + stageName);
    }
    return followingStage.get(stageName);
  }

  @Override
  public Integer numberOfStages() {
    return followingStage.size() + 1;
  }

  @Override
  public String firstStageSuffix() {
    return "deleteProjectOngoingJobs";
  }

  @Override
  public String stagePrefix() {
    return "delete";
  }

  protected void deleteProjectOngoingJobs(String nextStep) throws Exception {
    datalakeService.getJobsInternalApiClient().deleteAllProjectOnboardingJobsForDatalake(datalake.getName());
    addNextStage(nextStep);
  }

  protected void deletePermissionsForDatalake(String nextStep) throws Exception {
    datalakeService.getPermissionsInternalApiClient().deleteAllPermissionsForDatalake(datalake.getName());
    addNextStage(nextStep);
  }

  protected abstract void deleteSharedBucket(String nextStep) throws Exception;

  /**
   * The last stage: once the record is gone no further stage can run.
   */
  protected void deleteDatalakeFromDb() throws Exception {
    // After this delete, any stage message that still arrives for the datalake is skipped by the
    // consumer, because the record can no longer be found.
    datalakeService.getDatabaseService().delete(datalake);
  }
}
