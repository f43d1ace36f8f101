/*
 * Installs a single-replica controller into one fixed namespace, together with the service
 * account, cluster role and cluster role binding it runs under. install builds each object with a
 * private maker and passes it to the matching service's createIfNotExists. It creates the account
 * and its permissions before the deployment that uses them. Because the permissions come from a
 * cluster role and cluster binding, the grant and revoke hooks do nothing. Every object shares the
 * name helm-release-controller and one label map, and the controller is pointed at a Tiller
 * service in the same namespace.
 */
package com.torsarex.bdl.kubernetes.core.addon;

import com.torsarex.bdl.kubernetes.core.service.ClusterRoleBindingService;
import com.torsarex.bdl.kubernetes.core.service.ClusterRoleService;
import com.torsarex.bdl.kubernetes.core.service.DeploymentService;
import com.torsarex.bdl.kubernetes.core.service.ServiceAccountService;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.models.V1ClusterRole;
import io.kubernetes.client.models.V1ClusterRoleBinding;
import io.kubernetes.client.models.V1ClusterRoleBindingBuilder;
import io.kubernetes.client.models.V1ClusterRoleBuilder;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1DeploymentBuilder;
import io.kubernetes.client.models.V1ServiceAccount;
import io.kubernetes.client.models.V1ServiceAccountBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HelmReleaseControllerAddon implements Addon {

    private static final String name = "helm-release-controller";
    /**
     * Labels put on every object. The deployment uses this map for both its selector and its pod
     * template labels, so the two always match. The name entry keeps these pods apart from other
     * app=bdl pods, such as Tiller's.
     */
    private static final Map<String, String> labels = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("app", "bdl");
        put("name", name);
    }});

    /**
     * Namespace that holds the service account and the deployment. It is also the subject
     * namespace in the cluster role binding and part of the Tiller address.
     */
    private String namespaceName;
    private ClusterRoleBindingService clusterRoleBindingService;
    private ClusterRoleService clusterRoleService;
    private DeploymentService deploymentService;
    private ServiceAccountService serviceAccountService;

    public HelmReleaseControllerAddon(String namespaceName, ClusterRoleBindingService clusterRoleBindingService,
                                      ClusterRoleService clusterRoleService, DeploymentService deploymentService,
                                      ServiceAccountService serviceAccountService) {
        this.namespaceName = namespaceName;
        this.clusterRoleBindingService = clusterRoleBindingService;
        this.clusterRoleService = clusterRoleService;
        this.deploymentService = deploymentService;
        this.serviceAccountService = serviceAccountService;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public ClusterRoleBindingService getClusterRoleBindingService() {
        return clusterRoleBindingService;
    }

    public ClusterRoleService getClusterRoleService() {
        return clusterRoleService;
    }

    public DeploymentService getDeploymentService() {
        return deploymentService;
    }

    public ServiceAccountService getServiceAccountService() {
        return serviceAccountService;
    }

    @Override
    public void install() throws ApiException {
        // The account, cluster role and binding are created first, so the deployment's account and
        // its permissions are in place before the deployment is submitted.
        serviceAccountService.createIfNotExists(namespaceName, makeServiceAccount());
        // Cluster-scoped objects take no namespace argument.
        clusterRoleService.createIfNotExists(makeClusterRole());
        clusterRoleBindingService.createIfNotExists(makeClusterRoleBinding());
        deploymentService.createIfNotExists(namespaceName, makeDeployment());
    }

    @Override
    public void grantAccessToNamespace(String namespaceName) throws ApiException {
        // access is cluster-wide, nothing to do per namespace
    }

    @Override
    public void revokeAccessToNamespace(String namespaceName) throws ApiException {
        // access is cluster-wide, nothing to do per namespace
    }

    /**
     * Created in namespaceName by install. Its name is the account the pods run as and the subject
     * of the binding.
     */
    private V1ServiceAccount makeServiceAccount() {
        return new V1ServiceAccountBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .build();
    }

    /**
     * Grants every verb on custom resource definitions and on helmreleases in the bdl.torsarex.com
     * group, across all namespaces.
     */
    private V1ClusterRole makeClusterRole() {
        return new V1ClusterRoleBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .addNewRule()
                .withApiGroups(Collections.singletonList("apiextensions.k8s.io"))
                .withResources(Collections.singletonList("customresourcedefinitions"))
                .withVerbs(Collections.singletonList("*"))
                .endRule()
                .addNewRule()
                .withApiGroups(Collections.singletonList("bdl.torsarex.com"))
                .withResources(Collections.singletonList("helmreleases"))
                .withVerbs(Collections.singletonList("*"))
                .endRule()
                .build();
    }

    /**
     * Binds the cluster role to the service account by name. The subject namespace must be the one
     * the account was created in, which is namespaceName.
     */
    private V1ClusterRoleBinding makeClusterRoleBinding() {
        return new V1ClusterRoleBindingBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .withNewRoleRef()
                .withKind("ClusterRole")
                .withName(name)
                .endRoleRef()
                .addNewSubject()
                .withKind("ServiceAccount")
                .withNamespace(namespaceName)
                .withName(name)
                .endSubject()
                .build();
    }

    /**
     * Pods run as the service account above, and WORKERS is passed as 5. TILLER_ADDR is built from
     * namespaceName: namespace bdl gives tiller.bdl.svc.cluster.local:44134. That is the DNS name
     * and port of the tiller Service that TillerAddon creates when it is given the same namespace.
     */
    public V1Deployment makeDeployment() {
        return new V1DeploymentBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .withNewSpec()
                .withReplicas(1)
                .withNewSelector()
                .addToMatchLabels(labels)
                .endSelector()
                .withNewTemplate()
                .withNewMetadata()
                .withLabels(labels)
                .endMetadata()
                .withNewSpec()
                .withServiceAccountName(name)
                .withContainers()
                .addNewContainer()
                .withName(name)
                .withImage("bigstepinc/helm-release-controller:1.0")
                .addNewEnv()
                .withName("WORKERS")
                .withValue("5")
                .endEnv()
                .addNewEnv()
                .withName("TILLER_ADDR")
                .withValue("tiller." + namespaceName + ".svc.cluster.local:44134")
                .endEnv()
                .endContainer()
                .endSpec()
                .endTemplate()
                .endSpec()
                .build();
    }
}
