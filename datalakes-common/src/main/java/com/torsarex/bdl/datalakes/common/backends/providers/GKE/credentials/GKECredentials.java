/*
 * Abstract base for GKE credentials, holding the Google Cloud project id that every subclass
 * shares, such as GKEJSONCredentials, which adds the key JSON. Every GKE credential type resolves
 * to GKEConfiguration through the override here.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;

import javax.validation.constraints.NotNull;

public abstract class GKECredentials extends InfrastructureProviderCredentials {

    /**
     * The Google Cloud project in which the resources are created.
     */
    @NotNull
    private String projectId;

    /**
     * Subclasses inherit this pairing and need not override it.
     */
    @Override
    public Class associatedInfrastructureProviderDatalakeConfiguration() {
        return GKEConfiguration.class;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
