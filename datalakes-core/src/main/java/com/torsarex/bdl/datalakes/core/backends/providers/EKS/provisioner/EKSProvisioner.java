/*
 * Supplies the EKS-specific parts of datalake provisioning on top of the generic infrastructure
 * provisioner. The constructor creates the create, delete and change handlers and passes each of
 * them this provisioner, so their stages can call back into it for a kube config or for firewall
 * changes. Each method casts the credential payload and the datalake configuration to their EKS
 * types. A cluster or workers-stack name is taken from the datalake's recorded created resources
 * when one is stored there, and from the name factory otherwise. Updating a firewall rule in place
 * is always refused.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.EKS.provisioner;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler.EKSChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler.EKSCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.EKS.handler.EKSDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.eks.firewall.FirewallOperations;
import com.torsarex.bdl.eks.kubernetes.Config;
import com.torsarex.bdl.eks.naming.EKSNameFactory;
import com.torsarex.bdl.eks.naming.EKSResources;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

import javax.validation.ValidationException;

public class EKSProvisioner extends InfrastructureProviderDatalakeProvisioner {

  public EKSProvisioner(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, options);
    // The create, delete and change handlers are fields that this constructor sets, and each gets
    // this provisioner so its stages can reach the methods below.
    this.createHandler = new EKSCreateHandler(datalake, datalakeService, this, options);
    this.deleteHandler = new EKSDeleteHandler(datalake, datalakeService, this, options);
    this.changeHandler = new EKSChangeHandler(datalake, datalakeService, this, options);
  }

  @Override
  public KubeConfig getKubeConfig(Credential credential) throws Exception {
    // The casts throw ClassCastException if the credential or the datalake configuration is not of
    // the EKS type, so this provisioner must only be used for EKS datalakes.
    EKSCredentials eksCredentials = (EKSCredentials) credential.getCredentials();
    EKSConfiguration eksConfiguration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String clusterName = EKSNameFactory.clusterName(datalake);
    // A recorded name takes precedence over the computed one. A null created-resources map, or one
    // with no CLUSTER key, keeps the factory name; if CLUSTER maps to "c1", then "c1" is used.
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.CLUSTER)) {
      clusterName = datalake.getCreatedResources().get(EKSResources.CLUSTER);
    }
    // The authenticator path from the options is passed into the kube config together with the
    // credentials, configuration and resolved cluster name.
    String authenticatorPath = options.getAwsAuthenticatorPath();
    return Config.makeKubeConfig(eksCredentials, eksConfiguration, clusterName, authenticatorPath);
  }

  @Override
  public void createFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    EKSCredentials eksCredential = (EKSCredentials) credential.getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    String workersStackName = EKSNameFactory.workersStackName(datalake);
    // Firewall rules are applied against the workers stack, so its name is resolved in the same
    // order as the cluster name: the recorded WORKERS_STACK entry first, then the factory name.
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      workersStackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }

    FirewallOperations.createFirewallRule(eksCredential, configuration, firewallRule, workersStackName);
  }

  @Override
  public void updateFirewallRule(Credential credential, FirewallRule newFirewallRule, FirewallRule oldFirewallRule) throws Exception {
    // This method always throws, so callers have to delete the old rule and create the new one as
    // two separate calls.
    throw new ValidationException("Amazon doesn't allow the update of a firewall rule in place. " +
        "Please delete the old rule and create the new one instead.");
  }

  @Override
  public void deleteFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    EKSCredentials eksCredential = (EKSCredentials) credential.getCredentials();
    EKSConfiguration configuration = (EKSConfiguration) datalake.getInfrastructureProviderConfiguration();
    // The name is resolved exactly as in createFirewallRule, so a delete targets the same stack
    // that the rule was created on.
    String workersStackName = EKSNameFactory.workersStackName(datalake);
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(EKSResources.WORKERS_STACK)) {
      workersStackName = datalake.getCreatedResources().get(EKSResources.WORKERS_STACK);
    }
    FirewallOperations.deleteFirewallRule(eksCredential, configuration, firewallRule, workersStackName);
  }
}
