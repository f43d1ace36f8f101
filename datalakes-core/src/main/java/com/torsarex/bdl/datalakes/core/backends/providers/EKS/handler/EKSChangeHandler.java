/*
 * Applies a change to an EKS datalake, and checkNewConfiguration accepts only a new node count.
 * followingStage chains updateWorkersStack to waitForWorkersStackToUpdate and then to
 * setDatalakeAsRunning. executeStage dispatches on the stage name and gives each stage method its
 * successor, which the method passes to addNextStage once its work is done. Both EKS stages read
 * the owner's EKS credentials and the datalake's EKS configuration. For each resource they use the
 * name recorded in the datalake's created resources, if there is one, and otherwise the generated
 * name.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.eks.NodeInstanceTypeConfiguration;
import com.torsarex.bdl.eks.NodeInstanceTypeConfigurationFactory;
import com.torsarex.bdl.eks.cloudformation.CloudFormationOperations;
import com.torsarex.bdl.eks.naming.EKSNameFactory;
import com.torsarex.bdl.eks.naming.EKSResources;

import java.util.HashMap;

import javax.validation.ValidationException;

public class EKSChangeHandler extends CommonChangeHandler {
  /**
   * First stage of the chain, as returned by firstStageSuffix.
   */
  protected static final String UPDATE_WORKERS_STACK = "updateWorkersStack";
  protected static final String WAIT_FOR_WORKERS_STACK_TO_UPDATE = "waitForWorkersStackToUpdate";

  public EKSChangeHandler(Datalake datalake, DatalakeService datalakeService,
                          InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // Each entry maps a stage to the one after it. setDatalakeAsRunning has no entry because it
    // ends the chain.
    followingStage = new HashMap<String, String>() {{
        put(UPDATE_WORKERS_STACK, WAIT_FOR_WORKERS_STACK_TO_UPDATE);
        put(WAIT_FOR_WORKERS_STACK_TO_UPDATE, "setDatalakeAsRunning");
      }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    // Each case looks up its successor with getFollowingStageOf, so followingStage alone defines
    // the order. An unknown name throws IllegalArgumentException, which handleStage retries like
    // any other failure.
    switch (stageName) {
      case UPDATE_WORKERS_STACK:
        updateWorkersStack(getFollowingStageOf(UPDATE_WORKERS_STACK));
        break;
      case WAIT_FOR_WORKERS_STACK_TO_UPDATE:
        waitForWorkersStackToUpdate(getFollowingStageOf(WAIT_FOR_WORKERS_STACK_TO_UPDATE));
        break;
      case "setDatalakeAsRunning":
        setDatalakeAsRunning();
        break;
      default:
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }


  /**
   * Only starts the workers stack update; the following stage waits for it on the same stack name
   * with waitForUpdateComplete.
   */
  protected void updateWorkersStack(String nextStep) throws Exception {
    // The credential is cast to EKSCredentials, so a credential of another type fails here with
    // ClassCastException.
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String workersStackName = EKSNameFactory.workersStackName(datalake);
    // A name recorded in created resources takes priority. If the map is null or lacks the key,
    // the EKSNameFactory name is used. The cluster and VPC stack names below follow the same rule.
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      workersStackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }

    String clusterName = EKSNameFactory.clusterName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.CLUSTER)) {
      clusterName = datalake.getCreatedResources().get(EKSResources.CLUSTER);
    }

    String vpcStackName = EKSNameFactory.vpcStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.VPC_STACK)) {
      vpcStackName = datalake.getCreatedResources().get(EKSResources.VPC_STACK);
    }

    // The update needs the cluster and VPC stack names as well as the workers stack name.
    CloudFormationOperations.updateWorkersStack(credential, configuration,
      workersStackName, clusterName, vpcStackName);
    addNextStage(nextStep);
  }


  /**
   * Resolves the workers stack name the same way as updateWorkersStack, waits for that stack, then
   * records the datalake's new capacity.
   */
  protected void waitForWorkersStackToUpdate(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String stackName = EKSNameFactory.workersStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      stackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }
    CloudFormationOperations.waitForUpdateComplete(credential, configuration,
      stackName, 10, 30000);
    NodeInstanceTypeConfiguration nodeConfiguration = NodeInstanceTypeConfigurationFactory.
      getConfigurationForInstanceNodeType(configuration.getNodeInstanceType());

    // Each total is the per-node figure for the instance type times the node count. For example,
    // 16 GB and 4 cores per node with 3 nodes gives 48 GB and 12 cores. The instance type cannot
    // change, so only the count moves these totals.
    datalake.setTotalGbOfRam(nodeConfiguration.getGbOfRam() * configuration.getNodeCount());
    datalake.setTotalNumberOfCores(nodeConfiguration.getNumberOfCores() * configuration.getNodeCount());
    // Saves the totals; addNextStage then saves the datalake again with its new status.
    datalakeService.getDatabaseService().update(datalake);
    addNextStage(nextStep);

  }

  /**
   * Rejects every change except a new node count. Region, node instance type and SSH key name must
   * equal the old values, and an unchanged node count is rejected as needless. For example, going
   * from 3 to 5 nodes of the same type in the same region passes. Rejections throw
   * ValidationException.
   */
  @Override
  public void checkNewConfiguration(InfrastructureProviderConfiguration oldConfiguration,
                                    InfrastructureProviderConfiguration newConfiguration) throws Exception {
    EKSConfiguration oldEKSConfiguration = (EKSConfiguration) oldConfiguration;
    EKSConfiguration newEKSConfiguration = (EKSConfiguration) newConfiguration;
    if (!oldEKSConfiguration.getRegion().equals(newEKSConfiguration.getRegion())) {
      throw new ValidationException("Region needs to be kept the same");
    }

    if (!oldEKSConfiguration.getNodeInstanceType().equals(newEKSConfiguration.getNodeInstanceType())
      || !oldEKSConfiguration.getSshKeyName().equals(newEKSConfiguration.getSshKeyName())) {
      throw new ValidationException("Node configuration cannot be changed.");
    }

    if (oldEKSConfiguration.getNodeCount().equals(newEKSConfiguration.getNodeCount())) {
      throw new ValidationException("Node count isn't changing, change isn't needed.");
    }

  }

  @Override
  public String firstStageSuffix() {
    return UPDATE_WORKERS_STACK;
  }

  /**
   * Two map entries plus the final setDatalakeAsRunning stage, giving 3.
   */
  @Override
  public Integer numberOfStages() {
    return followingStage.size() + 1;
  }
}
