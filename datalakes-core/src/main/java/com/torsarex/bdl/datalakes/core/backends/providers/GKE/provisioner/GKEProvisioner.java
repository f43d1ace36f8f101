/*
 * Builds the three GKE handlers around one datalake and serves the per-rule firewall operations
 * outside the create and delete chains. Firewall names are always derived from the datalake and
 * the rule, and createdResources tracks them under generateFirewallRuleKey so the delete chain
 * finds them later. getKubeConfig resolves the cluster name the same way the handlers do. The
 * helpers change only the in-memory map and leave saving to the caller.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.GKE.provisioner;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler.GKEChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler.GKECreateHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler.GKEDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.gke.firewall.FirewallOperations;
import com.torsarex.bdl.gke.kubernetes.Config;
import com.torsarex.bdl.gke.naming.GKENameFactory;
import com.torsarex.bdl.gke.naming.GKEResources;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

/**
 * Provisioner for GKE datalakes. It wires the GKE create, delete and change handlers; firewall
 * rules are Google Cloud firewalls named after the datalake and the rule, recorded in
 * createdResources so that the delete chain removes them. Unlike EKS, a rule is updated in place.
 */
public class GKEProvisioner extends InfrastructureProviderDatalakeProvisioner {

  public GKEProvisioner(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, options);
    // Each handler gets this provisioner, so stages queued by any of them run through the same
    // object.
    this.createHandler = new GKECreateHandler(datalake, datalakeService, this, options);
    this.deleteHandler = new GKEDeleteHandler(datalake, datalakeService, this, options);
    this.changeHandler = new GKEChangeHandler(datalake, datalakeService, this, options);
  }

  @Override
  public KubeConfig getKubeConfig(Credential credential) throws Exception {
    GKEConfiguration configuration = (GKEConfiguration) datalake.getInfrastructureProviderConfiguration();
    String clusterName = GKENameFactory.clusterName(datalake);
    // A cluster name recorded in createdResources wins over the derived one.
    if (datalake.getCreatedResources() != null && datalake.getCreatedResources().containsKey(GKEResources.CLUSTER)) {
      clusterName = datalake.getCreatedResources().get(GKEResources.CLUSTER);
    }
    // The kube config is built from the caller's credential, not from the handlers' credential.
    return Config.makeKubeConfig(credential, configuration, clusterName);
  }

  @Override
  public void createFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    String firewallName = GKENameFactory.datalakeFirewallRuleName(datalake, firewallRule);
    // The rule is only recorded after the create call returns.
    FirewallOperations.createFirewallRule(credential, firewallRule, firewallName);
    recordFirewallRule(firewallRule, firewallName);
  }

  @Override
  public void updateFirewallRule(Credential credential, FirewallRule newFirewallRule, FirewallRule oldFirewallRule) throws Exception {
    // Both names are derived: the new one from the new rule and the old one from the old rule, and
    // both go to the update call.
    String firewallName = GKENameFactory.datalakeFirewallRuleName(datalake, newFirewallRule);
    FirewallOperations.updateFirewallRule(credential, newFirewallRule, firewallName,
        GKENameFactory.datalakeFirewallRuleName(datalake, oldFirewallRule));
    // Forget runs before record: when both rules map to the same key, the new entry survives,
    // while the reverse order would erase it.
    forgetFirewallRule(oldFirewallRule);
    recordFirewallRule(newFirewallRule, firewallName);
  }

  @Override
  public void deleteFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    // The name is derived, not read from createdResources, so it must still match how the rule was
    // named when created.
    FirewallOperations.deleteFirewallRule(credential, GKENameFactory.datalakeFirewallRuleName(datalake, firewallRule));
    forgetFirewallRule(firewallRule);
  }

  /**
   * The caller saves the datalake after the rule has changed, and with it createdResources.
   */
  private void recordFirewallRule(FirewallRule firewallRule, String firewallName) {
    // With a null map, nothing is recorded and the rule exists only on the provider side.
    if (datalake.getCreatedResources() != null) {
      datalake.getCreatedResources().put(GKEResources.generateFirewallRuleKey(firewallRule), firewallName);
    }
  }

  /**
   * The mirror of recordFirewallRule: a null map or an absent key leaves nothing to remove.
   */
  private void forgetFirewallRule(FirewallRule firewallRule) {
    if (datalake.getCreatedResources() != null) {
      datalake.getCreatedResources().remove(GKEResources.generateFirewallRuleKey(firewallRule));
    }
  }
}
