/*
 * Tears down a GKE datalake as a chain of stages, run in the reverse of creation: bucket, account,
 * firewall rules, cluster, then the common cleanup stages. Each method finds its resource through
 * resource(), which prefers the name in createdResources and otherwise derives it as at creation.
 * It removes the entry and saves the datalake once the resource is gone, so a chain that stops
 * midway leaves only the remaining resources recorded.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.gke.account.AccountOperations;
import com.torsarex.bdl.gke.cluster.ClusterOperations;
import com.torsarex.bdl.gke.firewall.FirewallOperations;
import com.torsarex.bdl.gke.naming.GKENameFactory;
import com.torsarex.bdl.gke.naming.GKEResources;
import com.torsarex.bdl.gke.storage.StorageOperations;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Deletes a GKE datalake stage by stage: the shared bucket and its account, the firewall rules
 * recorded, the cluster, then jobs, permissions and the database record.
 */
public class GKEDeleteHandler extends CommonDeleteHandler {

  protected static final String DELETE_SHARED_BUCKET_ACCOUNT = "deleteSharedBucketAccount";
  protected static final String DELETE_FIREWALL_RULES = "deleteFirewallRules";
  protected static final String DELETE_CLUSTER = "deleteCluster";
  protected static final String WAIT_FOR_CLUSTER_TO_DELETE = "waitForClusterToDelete";

  public GKEDeleteHandler(Datalake datalake, DatalakeService datalakeService,
                          InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    // The order runs roughly against creation: the bucket goes before its account, and the cluster
    // before the jobs, permissions and the record itself.
    super(datalake, datalakeService, provisioner, options);
    // "deleteDatalakeFromDb" is the last stage and has no entry.
    followingStage = new HashMap<String, String>() {{
      put("deleteSharedBucket", DELETE_SHARED_BUCKET_ACCOUNT);
      put(DELETE_SHARED_BUCKET_ACCOUNT, DELETE_FIREWALL_RULES);
      put(DELETE_FIREWALL_RULES, DELETE_CLUSTER);
      put(DELETE_CLUSTER, WAIT_FOR_CLUSTER_TO_DELETE);
      put(WAIT_FOR_CLUSTER_TO_DELETE, "deleteProjectOngoingJobs");
      put("deleteProjectOngoingJobs", "deletePermissionsForDatalake");
      put("deletePermissionsForDatalake", "deleteDatalakeFromDb");
    }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    // Each case gets its successor from getFollowingStageOf, so the order is defined only by
    // followingStage.
    switch (stageName) {
      case "deleteSharedBucket":
        deleteSharedBucket(getFollowingStageOf("deleteSharedBucket"));
        break;
      case DELETE_SHARED_BUCKET_ACCOUNT:
        deleteSharedBucketAccount(getFollowingStageOf(DELETE_SHARED_BUCKET_ACCOUNT));
        break;
      case DELETE_FIREWALL_RULES:
        deleteFirewallRules(getFollowingStageOf(DELETE_FIREWALL_RULES));
        break;
      case DELETE_CLUSTER:
        deleteCluster(getFollowingStageOf(DELETE_CLUSTER));
        break;
      case WAIT_FOR_CLUSTER_TO_DELETE:
        waitForClusterToDelete(getFollowingStageOf(WAIT_FOR_CLUSTER_TO_DELETE));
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

  @Override
  public String firstStageSuffix() {
    // The delete chain starts with the shared bucket.
    return "deleteSharedBucket";
  }

  /**
   * A bucket that is already gone counts as deleted.
   */
  @Override
  protected void deleteSharedBucket(String nextStep) throws Exception {
    // Falls back to the derived bucket name when no record exists, so a bucket that was made but
    // never recorded is still addressed.
    StorageOperations.deleteBucket(getCredential(), resource(GKEResources.SHARED_BUCKET, GKENameFactory.sharedBucketName(datalake)));
    datalake.getCreatedResources().remove(GKEResources.SHARED_BUCKET);
    datalakeService.getDatabaseService().update(datalake);
    addNextStage(nextStep);
  }

  /**
   * Removes the account, then its key from the vault and the bucket information from the record.
   * An account that is already gone counts as deleted.
   */
  protected void deleteSharedBucketAccount(String nextStep) throws Exception {
    // A 404 from the account deletion is swallowed; any other status, and any other exception
    // type, propagates and stops the chain.
    try {
      AccountOperations.deleteServiceAccount(getCredential(), resource(GKEResources.SHARED_ACCOUNT, GKENameFactory.sharedBucketAccount(datalake)));
    } catch (GoogleJsonResponseException ex) {
      if (ex.getStatusCode() != 404) {
        throw ex;
      }
    }
    // The key is removed under the datalake name, the same key the create handler wrote it under.
    datalakeService.getVaultService().deleteDatalakeSharedBucketCredential(datalake.getName());
    datalake.getCreatedResources().remove(GKEResources.SHARED_ACCOUNT);
    // Clears the bucket URI on the record now that both the bucket and its account are gone.
    datalake.setDatalakeSharedBucketInformation(null);
    datalakeService.getDatabaseService().update(datalake);
    addNextStage(nextStep);
  }

  /**
   * Deletes the internal rule and the client's rules, as recorded in createdResources.
   */
  protected void deleteFirewallRules(String nextStep) throws Exception {
    Credential credential = getCredential();
    // Walks a copy of the keys, because entries are removed from the map during the loop.
    for (String key : new ArrayList<>(datalake.getCreatedResources().keySet())) {
      // Matches the one internal rule by exact key and the client rules by the key prefix
      // GKEResources.FIREWALL_RULE followed by a dash; other resource keys are left alone.
      if (key.equals(GKEResources.BDL_FIREWALL_RULE) || key.startsWith(GKEResources.FIREWALL_RULE + "-")) {
        FirewallOperations.deleteFirewallRule(credential, datalake.getCreatedResources().get(key));
        datalake.getCreatedResources().remove(key);
        // Saved after each removal, so a failure partway through keeps the rules not yet deleted
        // on record.
        datalakeService.getDatabaseService().update(datalake);
      }
    }
    addNextStage(nextStep);
  }

  protected void deleteCluster(String nextStep) throws Exception {
    ClusterOperations.deleteCluster(getCredential(), (GKEConfiguration) datalake.getInfrastructureProviderConfiguration(),
        resource(GKEResources.CLUSTER, GKENameFactory.clusterName(datalake)));
    addNextStage(nextStep);
  }

  protected void waitForClusterToDelete(String nextStep) throws Exception {
    ClusterOperations.waitForDelete(getCredential(), (GKEConfiguration) datalake.getInfrastructureProviderConfiguration(),
        resource(GKEResources.CLUSTER, GKENameFactory.clusterName(datalake)), 10, 30000);
    // Removed only once the wait returns, which confirms the cluster is gone.
    datalake.getCreatedResources().remove(GKEResources.CLUSTER);
    datalakeService.getDatabaseService().update(datalake);
    addNextStage(nextStep);
  }

  /**
   * A name recorded in createdResources wins over the derived one.
   */
  private String resource(String key, String derivedName) {
    // A null createdResources map also falls back to the derived name.
    return datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(key)
        ? datalake.getCreatedResources().get(key) : derivedName;
  }
}
