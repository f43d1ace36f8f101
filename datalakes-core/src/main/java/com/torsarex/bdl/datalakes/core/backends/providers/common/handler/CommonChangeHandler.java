package com.torsarex.bdl.datalakes.core.backends.providers.common.handler;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import java.util.HashMap;

/**
 * Change of the infrastructure provider configuration: the provider checks the new configuration
 * before anything runs, and the chain ends by setting the datalake running again.
 */
public abstract class CommonChangeHandler extends DatalakeOperationStageHandler {

  protected HashMap<String, String> followingStage;

  public CommonChangeHandler(Datalake datalake, DatalakeService datalakeService,
                             InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
  }

  /**
   * Throws a ValidationException when the new configuration cannot replace the old one.
   */
  public abstract void checkNewConfiguration(InfrastructureProviderConfiguration oldConfiguration,
                                             InfrastructureProviderConfiguration newConfiguration) throws Exception;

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
    return "setDatalakeAsRunning";
  }

  @Override
  public String stagePrefix() {
    return "change";
  }

  /**
   * The last stage: the operation is over, so its status is cleared.
   */
  protected void setDatalakeAsRunning() throws Exception {
    datalake.setStatus(Datalake.DATALAKE_STATUS_RUNNING);
    datalake.setDatalakeCurrentOperationStatus(null);
    datalakeService.getDatabaseService().update(datalake);
  }
}
