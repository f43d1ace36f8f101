/*
 * Drives datalake creation on an existing cluster as a chain of named stages. The followingStage
 * map links each stage to its successor. executeStage looks up that successor and passes it to the
 * stage method, and the override below shows addNextStage being called with it. The order is: set
 * the owner, the shared-bucket step (skipped), create the system namespace, install add-ons,
 * create the services namespace, grant the add-ons access to it, then mark the datalake as
 * running.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

import java.util.HashMap;

public class ExistingClusterCreateHandler extends CommonCreateHandler {

  public ExistingClusterCreateHandler(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // Each key names a stage and each value names the stage that runs next; for example, executing
    // "createSystemNamespace" hands on "installAddonsIntoSystemNamespace". setDatalakeAsRunning is
    // never a key and so has no successor.
    this.followingStage = new HashMap<String, String>() {{
      put("setDatalakeOwner", "createSharedBucket");
      put("createSharedBucket", "createSystemNamespace");
      put("createSystemNamespace", "installAddonsIntoSystemNamespace");
      put("installAddonsIntoSystemNamespace", "createServicesNamespace");
      put("createServicesNamespace", "grantAddonsAccessToServicesNamespace");
      put("grantAddonsAccessToServicesNamespace", "setDatalakeAsRunning");

    }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    switch (stageName) {
      case "setDatalakeOwner":
        setDatalakeOwner(getFollowingStageOf("setDatalakeOwner"));
        break;
      case "createSharedBucket":
        createSharedBucket(getFollowingStageOf("createSharedBucket"));
        break;
      case "createSystemNamespace":
        createSystemNamespace(getFollowingStageOf("createSystemNamespace"));
        break;
      case "installAddonsIntoSystemNamespace":
        installAddonsIntoSystemNamespace(getFollowingStageOf("installAddonsIntoSystemNamespace"));
        break;
      case "createServicesNamespace":
        createServicesNamespace(getFollowingStageOf("createServicesNamespace"));
        break;
      case "grantAddonsAccessToServicesNamespace":
        grantAddonsAccessToServicesNamespace(getFollowingStageOf("grantAddonsAccessToServicesNamespace"));
        break;
      case "setDatalakeAsRunning":
        // This is the last stage, so no following stage is looked up or passed.
        setDatalakeAsRunning();
        break;
      default:
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }

  /**
   * The shared-bucket work is replaced here, but the next stage must still be passed on, or the
   * chain would stop before the namespaces are created.
   */
  @Override
  protected void createSharedBucket(String nextStep) throws Exception {
    // An existing cluster needs no shared bucket, so this stage is skipped
    addNextStage(nextStep);
  }
}
