/*
 * Drives a GKE datalake change as named stages: executeStage maps a stage name to its method and
 * hands it the name that getFollowingStageOf gives, and each method passes that name to
 * addNextStage when its work is done. updateCluster sends the new configuration to the cluster,
 * and waitForClusterToUpdate blocks until it runs again, then stores the new totals.
 * checkNewConfiguration screens a request before any stage runs, and clusterName lets both stages
 * find the cluster under its recorded name.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.gke.cluster.ClusterOperations;
import com.torsarex.bdl.gke.naming.GKENameFactory;
import com.torsarex.bdl.gke.naming.GKEResources;

import java.util.HashMap;

import javax.validation.ValidationException;

/**
 * Change flow for a GKE datalake: resize the node pool, wait until the cluster runs, then mark the
 * datalake running. Only the node count may change.
 */
public class GKEChangeHandler extends CommonChangeHandler {
  /**
   * These strings serve both as switch labels and as keys in followingStage, so renaming one means
   * renaming both.
   */
  protected static final String UPDATE_CLUSTER = "updateCluster";
  protected static final String WAIT_FOR_CLUSTER_TO_UPDATE = "waitForClusterToUpdate";

  public GKEChangeHandler(Datalake datalake, DatalakeService datalakeService,
                          InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // Maps each stage to its successor: updateCluster, then waitForClusterToUpdate, then
    // setDatalakeAsRunning, which has no entry because nothing follows it.
    followingStage = new HashMap<String, String>() {{
      put(UPDATE_CLUSTER, WAIT_FOR_CLUSTER_TO_UPDATE);
      put(WAIT_FOR_CLUSTER_TO_UPDATE, "setDatalakeAsRunning");
    }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    switch (stageName) {
      case UPDATE_CLUSTER:
        updateCluster(getFollowingStageOf(UPDATE_CLUSTER));
        break;
      case WAIT_FOR_CLUSTER_TO_UPDATE:
        waitForClusterToUpdate(getFollowingStageOf(WAIT_FOR_CLUSTER_TO_UPDATE));
        break;
      case "setDatalakeAsRunning":
        setDatalakeAsRunning();
        break;
      default:
        // Any name outside the three stages fails loudly instead of stalling the chain.
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }

  protected void updateCluster(String nextStep) throws Exception {
    // The configuration on the datalake is already the new one, so its node count is what the
    // cluster is resized to.
    ClusterOperations.updateCluster(getCredential(), (GKEConfiguration) datalake.getInfrastructureProviderConfiguration(), clusterName());
    addNextStage(nextStep);
  }

  protected void waitForClusterToUpdate(String nextStep) throws Exception {
    GKEConfiguration configuration = (GKEConfiguration) datalake.getInfrastructureProviderConfiguration();
    ClusterOperations.waitForRunning(getCredential(), configuration, clusterName(), 10, 30000);
    // Totals are recomputed from the new node count, e.g. 4 cores and 16 GB per node going from 3
    // to 5 nodes give 20 cores and 80 GB.
    datalake.setTotalNumberOfCores(configuration.getNumberOfCoresPerNode() * configuration.getNodeCount());
    datalake.setTotalGbOfRam(configuration.getGbOfRamPerNode() * configuration.getNodeCount());
    // Saved before the next stage is queued, so the stored totals match the resized cluster.
    datalakeService.getDatabaseService().update(datalake);
    addNextStage(nextStep);
  }

  /**
   * Rejects a change unless only the node count differs: the zone, the cores and the RAM per node
   * must stay.
   */
  @Override
  public void checkNewConfiguration(InfrastructureProviderConfiguration oldConfiguration,
                                    InfrastructureProviderConfiguration newConfiguration) throws Exception {
    GKEConfiguration oldGKEConfiguration = (GKEConfiguration) oldConfiguration;
    GKEConfiguration newGKEConfiguration = (GKEConfiguration) newConfiguration;
    // Checked in this order: zone, then node shape, then count. The first mismatch found decides
    // the message.
    if (!oldGKEConfiguration.getZone().equals(newGKEConfiguration.getZone())) {
      throw new ValidationException("Zone needs to be kept the same");
    }

    if (!oldGKEConfiguration.getNumberOfCoresPerNode().equals(newGKEConfiguration.getNumberOfCoresPerNode())
        || !oldGKEConfiguration.getGbOfRamPerNode().equals(newGKEConfiguration.getGbOfRamPerNode())) {
      throw new ValidationException("Node configuration cannot be changed.");
    }

    // A request that leaves the count alone would run a resize that does nothing, so it is refused
    // as well; only a count that differs gets through.
    if (oldGKEConfiguration.getNodeCount().equals(newGKEConfiguration.getNodeCount())) {
      throw new ValidationException("Node count isn't changing, change isn't needed.");
    }
  }

  @Override
  public String firstStageSuffix() {
    // The change chain starts at the resize stage.
    return UPDATE_CLUSTER;
  }

  /**
   * A name recorded in createdResources wins; with no record, or a null map, the name is derived
   * from the datalake as at creation.
   */
  private String clusterName() {
    return datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(GKEResources.CLUSTER)
        ? datalake.getCreatedResources().get(GKEResources.CLUSTER) : GKENameFactory.clusterName(datalake);
  }
}
