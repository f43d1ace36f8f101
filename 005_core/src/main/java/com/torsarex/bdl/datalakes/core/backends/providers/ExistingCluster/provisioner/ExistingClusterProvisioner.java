package com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.provisioner;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

/**
 * Provisioner for a cluster that already exists. Kube config and all firewall operations are
 * rejected here; only the handlers do work.
 */
public class ExistingClusterProvisioner extends InfrastructureProviderDatalakeProvisioner {

  public ExistingClusterProvisioner(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, options);
    // The handlers receive this provisioner and the same datalake, service and options.
    this.createHandler = new ExistingClusterCreateHandler(datalake, datalakeService, this, options);
    this.deleteHandler = new ExistingClusterDeleteHandler(datalake, datalakeService, this, options);
    this.changeHandler = new ExistingClusterChangeHandler(datalake, datalakeService, this, options);
  }

  @Override
  public KubeConfig getKubeConfig(Credential credential) throws Exception {
    // This always throws, so anything that needs a kube config cannot use this provisioner.
    throw new Exception("Not implemented.");
  }

  @Override
  public void createFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    // These firewall methods always throw a plain Exception, unlike the EKS update, which throws
    // ValidationException.
    throw new Exception("Cannot create firewall rule for existing cluster");
  }

  @Override
  public void updateFirewallRule(Credential credential, FirewallRule newFirewallRule, FirewallRule oldFirewallRule) throws Exception {
    throw new Exception("Cannot update firewall rule for existing cluster");
  }

  @Override
  public void deleteFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    throw new Exception("Cannot delete firewall rule for existing cluster");
  }

}
