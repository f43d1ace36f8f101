/*
 * Handles configuration changes for a datalake on an existing cluster, and the change flow has
 * only one stage. Any new configuration is accepted without checks, and the stage map is empty, so
 * setting the datalake as running is the only and final step.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import java.util.HashMap;

public class ExistingClusterChangeHandler extends CommonChangeHandler {
    public ExistingClusterChangeHandler(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
        super(datalake, datalakeService, provisioner, options);
        // With no entries in the map, no stage has a successor, so setDatalakeAsRunning ends the
        // change flow.
        followingStage = new HashMap<String, String>() {{

        }};
    }

    /**
     * The body is empty, so no change of configuration is ever rejected here.
     */
    @Override
    public void checkNewConfiguration(InfrastructureProviderConfiguration oldConfiguration, InfrastructureProviderConfiguration newConfiguration) throws Exception {

    }

    @Override
    public void executeStage(String stageName) throws Exception {
        switch (stageName) {
            case "setDatalakeAsRunning":
                setDatalakeAsRunning();
                break;
            // Any stage name other than setDatalakeAsRunning fails at once and names both this
            // class and the stage.
            default:
                throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
        }
    }
}
