/*
 * Tears down an EKS datalake through a fixed chain of twelve stages defined by followingStage. The
 * chain removes the shared bucket and its user, then the workers stack, the cluster and the VPC
 * stack, each followed by a stage that waits for the deletion. It then removes the role, and
 * finally the project's ongoing jobs, the permissions and the datalake's database record.
 * executeStage dispatches on the stage name and gives each stage method its successor, which the
 * method passes to addNextStage after its work succeeds. Each EKS stage reads the owner's EKS
 * credentials and configuration.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler;

import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.eks.account.AccountOperations;
import com.torsarex.bdl.eks.cloudformation.CloudFormationOperations;
import com.torsarex.bdl.eks.cluster.ClusterOperations;
import com.torsarex.bdl.eks.naming.EKSNameFactory;
import com.torsarex.bdl.eks.naming.EKSResources;
import com.torsarex.bdl.eks.role.RoleOperations;
import com.torsarex.bdl.eks.storage.StorageOperations;

import java.util.HashMap;

public class EKSDeleteHandler extends CommonDeleteHandler {

  /**
   * Stage names whose methods live in this class; the remaining names in the chain run through
   * inherited methods.
   */
  protected static final String DELETE_USER_FOR_SHARED_BUCKET = "deleteUserForSharedBucket";
  protected static final String DELETE_WORKERS_STACK = "deleteWorkersStack";
  protected static final String WAIT_FOR_WORKERS_STACK_TO_DELETE = "waitForWorkersStackToDelete";
  protected static final String DELETE_CLUSTER = "deleteCluster";
  protected static final String WAIT_FOR_CLUSTER_TO_DELETE = "waitForClusterToDelete";
  protected static final String DELETE_VPC_STACK = "deleteVpcStack";
  protected static final String WAIT_FOR_VPC_STACK_TO_DELETE = "waitForVpcStackToDelete";
  protected static final String DELETE_ROLE = "deleteRole";


  public EKSDeleteHandler(Datalake datalake, DatalakeService datalakeService,
                          InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // Each entry names the stage that follows its key, and deleteDatalakeFromDb has no entry
    // because it ends the chain. Each wait comes right after its delete, so the workers stack is
    // gone before the cluster is deleted and the cluster is gone before the VPC stack is deleted.
    followingStage = new HashMap<String, String>() {{
        put("deleteSharedBucket", DELETE_USER_FOR_SHARED_BUCKET);
        put(DELETE_USER_FOR_SHARED_BUCKET, DELETE_WORKERS_STACK);
        put(DELETE_WORKERS_STACK, WAIT_FOR_WORKERS_STACK_TO_DELETE);
        put(WAIT_FOR_WORKERS_STACK_TO_DELETE, DELETE_CLUSTER);
        put(DELETE_CLUSTER, WAIT_FOR_CLUSTER_TO_DELETE);
        put(WAIT_FOR_CLUSTER_TO_DELETE, DELETE_VPC_STACK);
        put(DELETE_VPC_STACK, WAIT_FOR_VPC_STACK_TO_DELETE);
        put(WAIT_FOR_VPC_STACK_TO_DELETE, DELETE_ROLE);
        put(DELETE_ROLE, "deleteProjectOngoingJobs");
        put("deleteProjectOngoingJobs", "deletePermissionsForDatalake");
        put("deletePermissionsForDatalake", "deleteDatalakeFromDb");
      }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    // Every case except the last passes its successor from followingStage, so a new stage needs
    // both a map entry and a case here. Unknown names throw IllegalArgumentException, which
    // handleStage retries like any other failure.
    switch (stageName) {
      case "deleteSharedBucket":
        deleteSharedBucket(getFollowingStageOf("deleteSharedBucket"));
        break;
      case DELETE_USER_FOR_SHARED_BUCKET:
        deleteUserForSharedBucket(getFollowingStageOf(DELETE_USER_FOR_SHARED_BUCKET));
        break;
      case DELETE_WORKERS_STACK:
        deleteWorkersStack(getFollowingStageOf(DELETE_WORKERS_STACK));
        break;
      case WAIT_FOR_WORKERS_STACK_TO_DELETE:
        waitForWorkersStackToDelete(getFollowingStageOf(WAIT_FOR_WORKERS_STACK_TO_DELETE));
        break;
      case DELETE_CLUSTER:
        deleteCluster(getFollowingStageOf(DELETE_CLUSTER));
        break;
      case WAIT_FOR_CLUSTER_TO_DELETE:
        waitForClusterToDelete(getFollowingStageOf(WAIT_FOR_CLUSTER_TO_DELETE));
        break;
      case DELETE_VPC_STACK:
        deleteVpcStack(getFollowingStageOf(DELETE_VPC_STACK));
        break;
      case WAIT_FOR_VPC_STACK_TO_DELETE:
        waitForVpcStackToDelete(getFollowingStageOf(WAIT_FOR_VPC_STACK_TO_DELETE));
        break;
      case DELETE_ROLE:
        deleteRole(getFollowingStageOf(DELETE_ROLE));
        break;
      case "deleteProjectOngoingJobs":
        deleteProjectOngoingJobs(getFollowingStageOf("deleteProjectOngoingJobs"));
        break;
      case "deletePermissionsForDatalake":
        deletePermissionsForDatalake(getFollowingStageOf("deletePermissionsForDatalake"));
        break;
      case "deleteDatalakeFromDb":
        deleteDatalakeFromDb();
        break;
      default:
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }


  /**
   * Overrides the inherited bucket stage with the EKS storage call. The bucket name comes from
   * created resources when it is recorded there; otherwise, or when that map is null, it comes
   * from EKSNameFactory. Every later EKS stage resolves its resource name by this same rule.
   */
  @Override
  protected void deleteSharedBucket(String nextStep) throws Exception {
    // The credential is looked up again on every run of a stage, retries included, and is cast to
    // EKSCredentials.
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String bucketName = EKSNameFactory.sharedBucketName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.SHARED_BUCKET)) {
      bucketName = datalake.getCreatedResources().get(EKSResources.SHARED_BUCKET);
    }
    StorageOperations.deleteBucket(credential, configuration, bucketName);
    addNextStage(nextStep);
  }

  /**
   * Deletes the bucket's user, then clears the shared bucket information on the datalake and saves
   * it. Only after that does it remove the credential kept by the vault service under the datalake
   * name. A failure in any of these steps makes handleStage rerun the whole stage.
   */
  protected void deleteUserForSharedBucket(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String userName = EKSNameFactory.sharedBucketUser(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.SHARED_USER)) {
      userName = datalake.getCreatedResources().get(EKSResources.SHARED_USER);
    }
    AccountOperations.deleteUser(credential, configuration, userName);
    datalake.setDatalakeSharedBucketInformation(null);
    datalakeService.getDatabaseService().update(datalake);
    datalakeService.getVaultService().deleteDatalakeSharedBucketCredential(datalake.getName());
    addNextStage(nextStep);
  }

  /**
   * Only issues the stack deletion; the next stage waits for it to finish.
   */
  protected void deleteWorkersStack(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String stackName = EKSNameFactory.workersStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      stackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }
    CloudFormationOperations.deleteStack(credential, configuration, stackName);
    addNextStage(nextStep);
  }


  /**
   * Must resolve the same workers stack name as deleteWorkersStack, so that it waits on the stack
   * that was actually deleted.
   */
  protected void waitForWorkersStackToDelete(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String stackName = EKSNameFactory.workersStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      stackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }
    CloudFormationOperations.waitForDelete(credential, configuration, stackName, 10, 60000);
    addNextStage(nextStep);
  }

  /**
   * Issues the cluster deletion, which runs only after the workers stack wait has passed.
   */
  protected void deleteCluster(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String clusterName = EKSNameFactory.clusterName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.CLUSTER)) {
      clusterName = datalake.getCreatedResources().get(EKSResources.CLUSTER);
    }
    ClusterOperations.deleteCluster(credential, configuration, clusterName);
    addNextStage(nextStep);
  }

  /**
   * Waits with the same two numbers as the workers stack wait before the VPC stack is touched.
   */
  protected void waitForClusterToDelete(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String clusterName = EKSNameFactory.clusterName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.CLUSTER)) {
      clusterName = datalake.getCreatedResources().get(EKSResources.CLUSTER);
    }
    ClusterOperations.waitForDelete(credential, configuration, clusterName, 10, 60000);
    addNextStage(nextStep);
  }

  /**
   * Deletes the VPC stack after the cluster wait, using the recorded stack name if one exists.
   */
  protected void deleteVpcStack(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String stackName = EKSNameFactory.vpcStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.VPC_STACK)) {
      stackName = datalake.getCreatedResources().get(EKSResources.VPC_STACK);
    }
    CloudFormationOperations.deleteStack(credential, configuration, stackName);
    addNextStage(nextStep);
  }

  /**
   * Mirrors the workers stack wait but passes 30000 instead of 60000 as the second number.
   */
  protected void waitForVpcStackToDelete(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String stackName = EKSNameFactory.vpcStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.VPC_STACK)) {
      stackName = datalake.getCreatedResources().get(EKSResources.VPC_STACK);
    }
    CloudFormationOperations.waitForDelete(credential, configuration, stackName, 10, 30000);
    addNextStage(nextStep);
  }

  /**
   * Last EKS resource to be deleted; its successor deleteProjectOngoingJobs begins the stages run
   * by inherited methods.
   */
  protected void deleteRole(String nextStep) throws Exception {
    EKSCredentials credential = (EKSCredentials) datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(),
      datalake.getCredentialsName()).getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String roleName = EKSNameFactory.roleName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.ROLE)) {
      roleName = datalake.getCreatedResources().get(EKSResources.ROLE);
    }
    RoleOperations.deleteRole(credential, configuration, roleName);
    addNextStage(nextStep);
  }


  /**
   * Entry point of the chain; it must match a key in followingStage and a case in executeStage.
   */
  @Override
  public String firstStageSuffix() {
    return "deleteSharedBucket";
  }

}
