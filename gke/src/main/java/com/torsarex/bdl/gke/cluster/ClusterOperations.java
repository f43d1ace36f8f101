/*
 * Creates, resizes, deletes and waits on one GKE cluster, identified by the project id from the
 * credential, the zone from the configuration and the cluster name. Each method opens a fresh
 * ClusterManagerClient through GKEClientFactory inside try-with-resources, so the client is closed
 * on every path, including exceptions. createCluster, updateCluster and deleteCluster discard what
 * the client returns, so a caller that needs the final state polls with waitForRunning after a
 * create, or waitForDelete after a delete.
 */
package com.torsarex.bdl.gke.cluster;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKECredentials;
import com.torsarex.bdl.gke.client.GKEClientFactory;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.NotFoundException;
import com.google.cloud.container.v1.ClusterManagerClient;
import com.google.container.v1.Cluster;
import com.google.container.v1.CreateClusterRequest;
import com.google.container.v1.NodeConfig;
import com.google.container.v1.SetNodePoolSizeRequest;

public class ClusterOperations {
    /**
     * Creates a GKE cluster
     *
     * @param credential    Credentials object
     * @param configuration GKEConfiguration object
     * @param name          Name of the GKE cluster
     * @throws Exception
     */
    public static void createCluster(Credential credential, GKEConfiguration configuration, String name) throws Exception {
        try (ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential)) {
            GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
            String projectId = googleCredentials.getProjectId();
            // Converts GB to MB and truncates toward zero: 3.75 GB gives 3840 MB, and 2.6 GB gives
            // 2662 MB.
            Integer mbOfRamPerNode = (int) (configuration.getGbOfRamPerNode() * 1024.0);
            Cluster cluster = Cluster.newBuilder()
                .setInitialNodeCount(configuration.getNodeCount())
                .setNodeConfig(NodeConfig.newBuilder().setMachineType("custom-" + configuration.getNumberOfCoresPerNode() + "-" + mbOfRamPerNode).build())
                .setName(name)
                .build();
            CreateClusterRequest request = CreateClusterRequest
                .newBuilder()
                .setProjectId(projectId)
                .setZone(configuration.getZone())
                .setCluster(cluster)
                .build();
            // The returned operation is ignored, so this method does not report when the cluster
            // is ready.
            clusterManagerClient.createCluster(request);
        }
    }

    /**
     * Deletes a GKE cluster
     *
     * @param credential    Credentials object
     * @param configuration GKEConfiguration object
     * @param name          Name of the GKE cluster
     * @throws Exception
     */
    public static void deleteCluster(Credential credential, GKEConfiguration configuration, String name)
        throws Exception {
        try (ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential)) {
            GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
            String projectId = googleCredentials.getProjectId();
            // A missing cluster is ignored, so deleting twice or deleting a cluster that was never
            // created succeeds. Any other ApiException is rethrown.
            try {
                clusterManagerClient.deleteCluster(projectId, configuration.getZone(), name);
            } catch (ApiException ex) {
                // swallow only not found exception
                if (!(ex instanceof NotFoundException)) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Updates a GKE cluster with the new number of nodes
     *
     * @param credential    Credentials object
     * @param configuration GKEConfiguration object
     * @param name          Name of the GKE cluster
     * @throws Exception
     */
    public static void updateCluster(Credential credential, GKEConfiguration configuration, String name)
        throws Exception {
        try (ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential)) {
            GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
            String projectId = googleCredentials.getProjectId();
            Cluster cluster = clusterManagerClient.getCluster(projectId, configuration.getZone(), name);
            // The call is skipped when the live count already matches the configured one, so
            // repeating an update with the same configuration sends no resize.
            if (cluster.getCurrentNodeCount() != configuration.getNodeCount()) {
                SetNodePoolSizeRequest request = SetNodePoolSizeRequest
                    .newBuilder()
                    .setProjectId(projectId)
                    .setZone(configuration.getZone())
                    .setClusterId(name)
                    .setNodePoolId("default-pool")
                    .setNodeCount(configuration.getNodeCount())
                    .build();
                clusterManagerClient.setNodePoolSize(request);
            }
        }
    }

    /**
     * Polls until the GKE cluster no longer exists, failing once the retries run out
     */
    public static void waitForDelete(
        Credential credential,
        GKEConfiguration configuration,
        String name,
        Integer retries,
        Integer timeoutBetweenRetries)
        throws Exception {
        try (ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential)) {
            GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
            String projectId = googleCredentials.getProjectId();
            while (true) {
                try {
                    // Any ApiException other than NotFoundException propagates and ends the wait.
                    clusterManagerClient.getCluster(projectId, configuration.getZone(), name);
                } catch (NotFoundException ex) {
                    break;
                }
                // With retries 3, the cluster is fetched at most three times with two sleeps
                // between fetches; when the third fetch still finds the cluster, retries reaches 0
                // and the method throws.
                retries--;
                if (retries == 0) {
                    throw new Exception("Cluster is not deleted yet!");
                }
                // Thread.sleep takes milliseconds, and an interrupt during the wait ends the
                // method with InterruptedException.
                Thread.sleep(timeoutBetweenRetries);
            }
        }
    }

    /**
     * Polls until the GKE cluster reaches the RUNNING state, failing once the retries run out
     */
    public static void waitForRunning(
        Credential credential,
        GKEConfiguration configuration,
        String name,
        Integer retries,
        Integer timeoutBetweenRetries)
        throws Exception {
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        try (ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential)) {
            String projectId = googleCredentials.getProjectId();
            // The first fetch happens before the loop, so a cluster that is already RUNNING
            // returns at once with no sleep.
            Cluster cluster = clusterManagerClient.getCluster(projectId, configuration.getZone(), name);
            // Any status other than RUNNING, including an error status, keeps the loop polling
            // until the retries run out.
            while (!cluster.getStatus().equals(Cluster.Status.RUNNING)) {
                retries--;
                if (retries == 0) {
                    throw new Exception("Cluster is not in running state yet!");
                }
                Thread.sleep(timeoutBetweenRetries);
                // Each pass fetches the cluster again, because the Cluster object is a snapshot
                // and does not update itself.
                cluster = clusterManagerClient.getCluster(projectId, configuration.getZone(), name);
            }
        }
    }
}
