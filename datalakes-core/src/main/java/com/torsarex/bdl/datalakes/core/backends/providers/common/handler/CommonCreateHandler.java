/*
 * Holds the create stages that every provider runs on the datalake's cluster and in the sibling
 * services, and leaves the bucket to the provider through createSharedBucket. Each stage method
 * does its work and then passes its nextStep to addNextStage, so a stage that throws never queues
 * the stage after it. The order is not fixed here: firstStageSuffix names setDatalakeOwner, and
 * followingStage, which getFollowingStageOf and numberOfStages read, links each stage name to the
 * next. Every Kubernetes stage builds its own ApiClient through getApiClient, so the handler keeps
 * no cluster connection between stages.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.common.handler;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.handler.DatalakeOperationStageHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.kubernetes.common.client.ApiClientBuilder;
import com.torsarex.bdl.kubernetes.core.addon.HelmReleaseControllerAddon;
import com.torsarex.bdl.kubernetes.core.addon.TillerAddon;
import com.torsarex.bdl.kubernetes.core.service.ClusterRoleBindingService;
import com.torsarex.bdl.kubernetes.core.service.ClusterRoleService;
import com.torsarex.bdl.kubernetes.core.service.DeploymentService;
import com.torsarex.bdl.kubernetes.core.service.NamespaceService;
import com.torsarex.bdl.kubernetes.core.service.RoleBindingService;
import com.torsarex.bdl.kubernetes.core.service.RoleService;
import com.torsarex.bdl.kubernetes.core.service.ServiceAccountService;
import com.torsarex.bdl.kubernetes.core.service.ServiceService;

import io.kubernetes.client.ApiClient;
import io.kubernetes.client.apis.AppsV1Api;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.models.V1NamespaceBuilder;

import java.util.HashMap;

/**
 * Create stages that every provider shares: the owner, the Kubernetes namespaces with the addons,
 * and the final running status. The provider's own stages come in between, in its followingStage.
 */
public abstract class CommonCreateHandler extends DatalakeOperationStageHandler {
  /**
   * The addons run in the system namespace; the services of the projects go in the services one.
   */
  protected static final String SYSTEM_NAMESPACE = "bdl-system";
  protected static final String SERVICES_NAMESPACE = "bdl-services";

  /**
   * Maps a stage name to the name of the stage after it, and setDatalakeAsRunning is left out as a
   * key. It is never assigned in this class, so it must be filled before getFollowingStageOf or
   * numberOfStages is called.
   */
  protected HashMap<String, String> followingStage;

  public CommonCreateHandler(Datalake datalake, DatalakeService datalakeService,
                             InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
  }

  @Override
  public String getFollowingStageOf(String stageName) throws Exception {
    // A name that isn't a key, such as the last stage's, has no follower and is reported as an
    // error. A key that maps to null would instead return null.
    if (!followingStage.containsKey(stageName)) {
      throw new Exception("No stage follows " + stageName);
    }
    return followingStage.get(stageName);
  }

  /**
   * The mapped stages plus the last one, which maps to nothing.
   */
  @Override
  public Integer numberOfStages() {
    // For example, five entries that link six stage names give 6.
    return followingStage.size() + 1;
  }

  @Override
  public String firstStageSuffix() {
    return "setDatalakeOwner";
  }

  @Override
  public String stagePrefix() {
    return "create";
  }

  protected void setDatalakeOwner(String nextStep) throws Exception {
    // This runs first, by firstStageSuffix, so the owner is registered with the permissions
    // service by datalake name and owner id before any other stage runs.
    datalakeService.getPermissionsInternalApiClient().setDatalakeOwner(datalake.getName(), datalake.getUserOwnerId());
    addNextStage(nextStep);
  }

  protected abstract void createSharedBucket(String nextStep) throws Exception;

  protected void createSystemNamespace(String nextStep) throws Exception {
    new NamespaceService(new CoreV1Api(getApiClient())).createIfNotExists(
        new V1NamespaceBuilder().withNewMetadata().withName(SYSTEM_NAMESPACE).endMetadata().build());
    addNextStage(nextStep);
  }

  protected void installAddonsIntoSystemNamespace(String nextStep) throws Exception {
    ApiClient apiClient = getApiClient();
    // Both addons are built on the same client. If the Tiller install throws, the Helm release
    // controller is not installed and the next stage is not queued.
    makeTillerAddon(apiClient).install();
    makeHelmReleaseControllerAddon(apiClient).install();
    addNextStage(nextStep);
  }

  protected void createServicesNamespace(String nextStep) throws Exception {
    new NamespaceService(new CoreV1Api(getApiClient())).createIfNotExists(
        new V1NamespaceBuilder().withNewMetadata().withName(SERVICES_NAMESPACE).endMetadata().build());
    addNextStage(nextStep);
  }

  protected void grantAddonsAccessToServicesNamespace(String nextStep) throws Exception {
    ApiClient apiClient = getApiClient();
    // Both addons stay in SYSTEM_NAMESPACE and are only given access to SERVICES_NAMESPACE, the
    // namespace that createServicesNamespace makes.
    makeTillerAddon(apiClient).grantAccessToNamespace(SERVICES_NAMESPACE);
    makeHelmReleaseControllerAddon(apiClient).grantAccessToNamespace(SERVICES_NAMESPACE);
    addNextStage(nextStep);
  }

  /**
   * The last stage: the operation is over, so its status is cleared.
   */
  protected void setDatalakeAsRunning() throws Exception {
    datalake.setStatus(Datalake.DATALAKE_STATUS_RUNNING);
    datalake.setDatalakeCurrentOperationStatus(null);
    datalakeService.getDatabaseService().update(datalake);
  }

  /**
   * A client of the datalake's cluster, through the kube config the provisioner makes with the
   * owner's credential.
   */
  protected ApiClient getApiClient() throws Exception {
    return new ApiClientBuilder(provisioner.getKubeConfig(getCredential())).build();
  }

  /**
   * The addon gets its own services, but they share one RBAC API and one core API, and all of them
   * sit on the given client.
   */
  private TillerAddon makeTillerAddon(ApiClient apiClient) {
    RbacAuthorizationV1Api rbacApi = new RbacAuthorizationV1Api(apiClient);
    CoreV1Api coreApi = new CoreV1Api(apiClient);
    return new TillerAddon(SYSTEM_NAMESPACE, new DeploymentService(new AppsV1Api(apiClient)), new RoleBindingService(rbacApi),
        new RoleService(rbacApi), new ServiceAccountService(coreApi), new ServiceService(coreApi));
  }

  /**
   * The Helm release controller is given cluster-wide role and binding services, whereas the
   * Tiller addon gets namespaced ones.
   */
  private HelmReleaseControllerAddon makeHelmReleaseControllerAddon(ApiClient apiClient) {
    RbacAuthorizationV1Api rbacApi = new RbacAuthorizationV1Api(apiClient);
    return new HelmReleaseControllerAddon(SYSTEM_NAMESPACE, new ClusterRoleBindingService(rbacApi), new ClusterRoleService(rbacApi),
        new DeploymentService(new AppsV1Api(apiClient)), new ServiceAccountService(new CoreV1Api(apiClient)));
  }
}
