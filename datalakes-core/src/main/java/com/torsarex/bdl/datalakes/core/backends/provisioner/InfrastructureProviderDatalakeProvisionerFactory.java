/*
 * Chooses a datalake's provisioner from the runtime class of its infrastructure provider
 * configuration, checking EKS, then GKE, then an existing cluster. Each call builds a new
 * provisioner with the given datalake, service and options, and the stage consumer calls this for
 * every stage it runs.
 */
package com.torsarex.bdl.datalakes.core.backends.provisioner;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration.ExistingClusterConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.EKS.provisioner.EKSProvisioner;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.provisioner.ExistingClusterProvisioner;
import com.torsarex.bdl.datalakes.core.backends.providers.GKE.provisioner.GKEProvisioner;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import javax.validation.ValidationException;

/**
 * Picks the provisioner by the class of the datalake's infrastructure provider configuration.
 */
public class InfrastructureProviderDatalakeProvisionerFactory {

  public static InfrastructureProviderDatalakeProvisioner getProvisioner(Datalake datalake, DatalakeService datalakeService,
                                                                         InfrastructureProviderDatalakeProvisionerOptions options) {
    InfrastructureProviderConfiguration configuration = datalake.getInfrastructureProviderConfiguration();
    // The first instanceof that matches wins, and a null configuration matches none of them.
    if (configuration instanceof EKSConfiguration) {
      return new EKSProvisioner(datalake, datalakeService, options);
    }
    if (configuration instanceof GKEConfiguration) {
      return new GKEProvisioner(datalake, datalakeService, options);
    }
    if (configuration instanceof ExistingClusterConfiguration) {
      return new ExistingClusterProvisioner(datalake, datalakeService, options);
    }
    // This is reached for a null configuration or any other configuration class, so the caller
    // gets a ValidationException instead of a null provisioner.
    throw new ValidationException("The infrastructure provider of the datalake isn't supported.");
  }
}
