/*
 * Shared base for existing-cluster credential types that ties each subclass to
 * ExistingClusterConfiguration, so subclasses need not implement that association themselves.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration.ExistingClusterConfiguration;

public abstract class ExistingClusterCredentials extends InfrastructureProviderCredentials {

    @Override
    public Class associatedInfrastructureProviderDatalakeConfiguration() {
        return ExistingClusterConfiguration.class;
    }
}
