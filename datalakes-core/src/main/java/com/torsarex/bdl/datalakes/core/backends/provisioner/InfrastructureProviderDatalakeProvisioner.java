package com.torsarex.bdl.datalakes.core.backends.provisioner;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;

/**
 * Provisions a datalake on one infrastructure provider. A subclass sets the create, delete and
 * change handlers and reaches the provider for the kube config and the firewall rules.
 */
public abstract class InfrastructureProviderDatalakeProvisioner {
  protected Datalake datalake;
  protected DatalakeService datalakeService;
  protected InfrastructureProviderDatalakeProvisionerOptions options;

  protected DatalakeOperationStageHandler createHandler;
  protected DatalakeOperationStageHandler deleteHandler;
  protected DatalakeOperationStageHandler changeHandler;

  public InfrastructureProviderDatalakeProvisioner(Datalake datalake, DatalakeService datalakeService,
                                                   InfrastructureProviderDatalakeProvisionerOptions options) {
    this.datalake = datalake;
    this.datalakeService = datalakeService;
    this.options = options;
  }

  public DatalakeOperationStageHandler getCreateHandler() {
    return createHandler;
  }

  public DatalakeOperationStageHandler getDeleteHandler() {
    return deleteHandler;
  }

  public DatalakeOperationStageHandler getChangeHandler() {
    return changeHandler;
  }

  /**
   * The handler of the operation the datalake's status names: creating, deleting or
   * ongoing_change. A running datalake has no operation, so it has no handler.
   */
  public DatalakeOperationStageHandler getHandlerForCurrentOperation() throws Exception {
    switch (datalake.getStatus()) {
      case Datalake.DATALAKE_STATUS_CREATING:
        return createHandler;
      case Datalake.DATALAKE_STATUS_DELETING:
        return deleteHandler;
      case Datalake.DATALAKE_STATUS_ONGOING_CHANGE:
        return changeHandler;
      default:
        throw new Exception("The datalake " + datalake.getName() + " has no ongoing operation in status " + datalake.getStatus());
    }
  }

  public abstract KubeConfig getKubeConfig(Credential credential) throws Exception;

  public abstract void createFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception;

  public abstract void updateFirewallRule(Credential credential, FirewallRule newFirewallRule, FirewallRule oldFirewallRule) throws Exception;

  public abstract void deleteFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception;
}
