/*
 * Drives datalake deletion on an existing cluster as a chain of named stages. The order is: remove
 * the project's ongoing jobs, remove the datalake's permissions, the shared-bucket step (skipped),
 * and finally delete the datalake record from the database. executeStage passes each stage its
 * successor from the followingStage map.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import java.util.HashMap;

public class ExistingClusterDeleteHandler extends CommonDeleteHandler {

  public ExistingClusterDeleteHandler(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // deleteDatalakeFromDb is never a key, so it is the last stage and takes no successor.
    this.followingStage = new HashMap<String, String>() {{
      put("deleteProjectOngoingJobs", "deletePermissionsForDatalake");
      put("deletePermissionsForDatalake", "deleteSharedBucket");
      put("deleteSharedBucket", "deleteDatalakeFromDb");
    }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    switch (stageName) {
      case "deleteProjectOngoingJobs":
        deleteProjectOngoingJobs(getFollowingStageOf("deleteProjectOngoingJobs"));
        break;
      case "deletePermissionsForDatalake":
        deletePermissionsForDatalake(getFollowingStageOf("deletePermissionsForDatalake"));
        break;
      case "deleteSharedBucket":
        deleteSharedBucket(getFollowingStageOf("deleteSharedBucket"));
        break;
      case "deleteDatalakeFromDb":
        deleteDatalakeFromDb();
        break;
      default:
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }

  /**
   * Even though nothing is deleted here, the next stage must be passed on so that
   * deleteDatalakeFromDb still runs.
   */
  @Override
  protected void deleteSharedBucket(String nextStep) throws Exception {
    // No shared bucket was created for an existing cluster, so this stage is skipped
    addNextStage(nextStep);
  }
}
