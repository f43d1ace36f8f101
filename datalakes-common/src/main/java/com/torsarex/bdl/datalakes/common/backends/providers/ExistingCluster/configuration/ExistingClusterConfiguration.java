/*
 * Configuration for running on an already existing cluster, chosen by the type name
 * ExistingClusterConfiguration. It carries only the cluster endpoint, which must be present but is
 * not checked for format.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;

import javax.validation.constraints.NotNull;

public class ExistingClusterConfiguration extends InfrastructureProviderConfiguration {

    @NotNull
    private String clusterEndpoint;

    public String getClusterEndpoint() {
        return clusterEndpoint;
    }

    public void setClusterEndpoint(String clusterEndpoint) {
        this.clusterEndpoint = clusterEndpoint;
    }
}
