/*
 * Builds a kubeconfig in memory for an existing GKE cluster, using the cluster's master auth for
 * basic-auth credentials. The method fetches the cluster through a ClusterManagerClient that is
 * closed right after the call. It then wraps the CA data and the endpoint into a cluster entry and
 * the username and password into a user entry, and links the two with one context that it sets as
 * current. The result holds exactly one cluster, one user and one context.
 */
package com.torsarex.bdl.gke.kubernetes;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKECredentials;
import com.torsarex.bdl.gke.client.GKEClientFactory;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfo;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.Context;
import com.torsarex.bdl.kubernetes.common.client.config.ContextBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfo;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfigBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.User;
import com.torsarex.bdl.kubernetes.common.client.config.UserBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfo;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfoBuilder;
import com.google.cloud.container.v1.ClusterManagerClient;
import com.google.container.v1.Cluster;
import com.google.container.v1.MasterAuth;

import java.util.Collections;

public class Config {

    public static KubeConfig makeKubeConfig(Credential credential, GKEConfiguration configuration,
                                            String clusterName) throws Exception {
        ClusterManagerClient clusterManagerClient = GKEClientFactory.getClusterManagerClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();

        Cluster cluster;
        // Try-with-resources on the existing variable closes the client after the single
        // getCluster call; the returned Cluster is a plain value, so it is still readable after
        // the close.
        try (clusterManagerClient) {
            // The lookup uses the project from the credential, the zone from the configuration and
            // the cluster name.
            cluster = clusterManagerClient.getCluster(googleCredentials.getProjectId(), configuration.getZone(),
                    clusterName);
        }
        MasterAuth clusterMasterAuth = cluster.getMasterAuth();

        // The CA certificate string is passed through from the master auth without change.
        ClusterInfo clusterInfo = new ClusterInfoBuilder()
                .withCertificateAuthorityData(clusterMasterAuth.getClusterCaCertificate())
                .withServer("https://" + cluster.getEndpoint())
                .build();
        UserInfo userInfo = new UserInfoBuilder()
                .withUsername(clusterMasterAuth.getUsername())
                .withPassword(clusterMasterAuth.getPassword())
                .build();

        com.torsarex.bdl.kubernetes.common.client.config.Cluster kubeCluster = new ClusterBuilder()
                .withClusterInfo(clusterInfo)
                .withName(clusterName)
                .build();
        // The user entry is named after the master username, which is the same name the context
        // refers to below.
        User kubeUser = new UserBuilder()
                .withName(clusterMasterAuth.getUsername())
                .withUserInfo(userInfo)
                .build();

        // The context name joins the cluster name and the username with a space, e.g. "lake1
        // admin".
        String contextName = kubeCluster.getName() + " " + kubeUser.getName();
        ContextInfo contextInfo = new ContextInfoBuilder()
                .withCluster(kubeCluster.getName())
                .withUser(kubeUser.getName())
                .build();
        Context context = new ContextBuilder()
                .withContextInfo(contextInfo)
                .withName(contextName)
                .build();

        // Setting the current context to the only context means clients use it without choosing
        // one.
        return new KubeConfigBuilder()
                .withApiVersion("v1")
                .withClusters(Collections.singletonList(kubeCluster))
                .withContexts(Collections.singletonList(context))
                .withCurrentContext(contextName)
                .withKind("Config")
                .withUsers(Collections.singletonList(kubeUser))
                .build();
    }
}
