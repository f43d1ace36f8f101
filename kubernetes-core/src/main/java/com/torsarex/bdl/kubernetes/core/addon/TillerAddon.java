/*
 * Deploys a single Tiller server into one home namespace, with its service account, a namespaced
 * role and binding, and a Service on port 44134. install passes each built object to its service
 * in order, account and permissions first and deployment last. grantAccessToNamespace creates the
 * same role and binding in another namespace, with the subject still being the account in the home
 * namespace. revokeAccessToNamespace deletes that pair by the shared name tiller. Every object
 * carries the name tiller and one label map.
 */
package com.torsarex.bdl.kubernetes.core.addon;

import com.torsarex.bdl.kubernetes.core.service.DeploymentService;
import com.torsarex.bdl.kubernetes.core.service.RoleBindingService;
import com.torsarex.bdl.kubernetes.core.service.RoleService;
import com.torsarex.bdl.kubernetes.core.service.ServiceAccountService;
import com.torsarex.bdl.kubernetes.core.service.ServiceService;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1DeploymentBuilder;
import io.kubernetes.client.models.V1Role;
import io.kubernetes.client.models.V1RoleBinding;
import io.kubernetes.client.models.V1RoleBindingBuilder;
import io.kubernetes.client.models.V1RoleBuilder;
import io.kubernetes.client.models.V1Service;
import io.kubernetes.client.models.V1ServiceAccount;
import io.kubernetes.client.models.V1ServiceAccountBuilder;
import io.kubernetes.client.models.V1ServiceBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TillerAddon implements Addon {

    private static final String name = "tiller";
    /**
     * The Service selector, the deployment selector and the pod template labels all use this map,
     * so the Service reaches exactly these pods. name=tiller separates them from other app=bdl
     * pods.
     */
    private static final Map<String, String> labels = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("app", "bdl");
        put("name", name);
    }});

    /**
     * Home namespace of Tiller. makeRoleBinding always reads this field, so bindings made in other
     * namespaces still point at the account here.
     */
    private String namespaceName;
    private DeploymentService deploymentService;
    private RoleBindingService roleBindingService;
    private RoleService roleService;
    private ServiceAccountService serviceAccountService;
    private ServiceService serviceService;

    public TillerAddon(String namespaceName, DeploymentService deploymentService, RoleBindingService roleBindingService,
                       RoleService roleService, ServiceAccountService serviceAccountService,
                       ServiceService serviceService) {
        this.namespaceName = namespaceName;
        this.deploymentService = deploymentService;
        this.roleBindingService = roleBindingService;
        this.roleService = roleService;
        this.serviceAccountService = serviceAccountService;
        this.serviceService = serviceService;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public DeploymentService getDeploymentService() {
        return deploymentService;
    }

    public RoleBindingService getRoleBindingService() {
        return roleBindingService;
    }

    public RoleService getRoleService() {
        return roleService;
    }

    public ServiceAccountService getServiceAccountService() {
        return serviceAccountService;
    }

    public ServiceService getServiceService() {
        return serviceService;
    }

    @Override
    public void install() throws ApiException {
        // The account and its permissions are created before the Service and the deployment that
        // runs under that account.
        serviceAccountService.createIfNotExists(namespaceName, makeServiceAccount());
        roleService.createIfNotExists(namespaceName, makeRole());
        roleBindingService.createIfNotExists(namespaceName, makeRoleBinding());
        // Placing the Service in namespaceName yields the DNS name
        // tiller.<namespaceName>.svc.cluster.local that the release controller's TILLER_ADDR
        // expects.
        serviceService.createIfNotExists(namespaceName, makeService());
        deploymentService.createIfNotExists(namespaceName, makeDeployment());
    }

    @Override
    public void grantAccessToNamespace(String namespaceName) throws ApiException {
        // The parameter shadows the field. The role and binding go into the target namespace, but
        // the binding's subject namespace comes from the field. For example, with Tiller installed
        // in bdl, granting team-a creates Role and RoleBinding tiller in team-a, bound to
        // ServiceAccount bdl/tiller.
        roleService.createIfNotExists(namespaceName, makeRole());
        roleBindingService.createIfNotExists(namespaceName, makeRoleBinding());
    }

    @Override
    public void revokeAccessToNamespace(String namespaceName) throws ApiException {
        // The binding is removed before the role it refers to. Both are found by the fixed name
        // tiller, and the account, Service and deployment in the home namespace are left in place.
        roleBindingService.deleteIfExists(namespaceName, name);
        roleService.deleteIfExists(namespaceName, name);
    }

    private V1ServiceAccount makeServiceAccount() {
        return new V1ServiceAccountBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .build();
    }

    /**
     * Gives every verb on every resource of the core, extensions and apps API groups, but only
     * inside the namespace where the role is created. This is why access is granted one namespace
     * at a time.
     */
    private V1Role makeRole() {
        return new V1RoleBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .addNewRule()
                .withApiGroups(Arrays.asList("", "extensions", "apps"))
                .withResources(Collections.singletonList("*"))
                .withVerbs(Collections.singletonList("*"))
                .endRule()
                .build();
    }

    /**
     * The roleRef has no namespace, so it resolves to the Role named tiller in whatever namespace
     * the binding is created in.
     */
    private V1RoleBinding makeRoleBinding() {
        return new V1RoleBindingBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .withNewRoleRef()
                .withKind("Role")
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
     * The target port is given by name and resolves to the container port named tiller (44134) on
     * pods that match the labels.
     */
    private V1Service makeService() {
        return new V1ServiceBuilder()
                .withNewMetadata()
                .withName(name)
                .withLabels(labels)
                .endMetadata()
                .withNewSpec()
                .addNewPort()
                .withName(name)
                .withPort(44134)
                .withProtocol("TCP")
                .withNewTargetPort(name)
                .endPort()
                .withSelector(labels)
                .endSpec()
                .build();
    }

    /**
     * Single-replica pod under the tiller account, with TILLER_HISTORY_MAX passed as 0. Port 44134
     * is the one the Service forwards to. Port 44135, named http, serves the /liveness and
     * /readiness probes, which each start one second after the container starts.
     */
    private V1Deployment makeDeployment() {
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
                .withImage("gcr.io/kubernetes-helm/tiller:v2.10.0-rc.1")
                .addNewEnv()
                .withName("TILLER_HISTORY_MAX")
                .withValue("0")
                .endEnv()
                .addNewPort()
                .withName(name)
                .withNewContainerPort(44134)
                .withProtocol("TCP")
                .endPort()
                .addNewPort()
                .withName("http")
                .withNewContainerPort(44135)
                .withProtocol("TCP")
                .endPort()
                .withNewLivenessProbe()
                .withNewHttpGet()
                .withPath("/liveness")
                .withNewPort(44135)
                .withScheme("HTTP")
                .endHttpGet()
                .withInitialDelaySeconds(1)
                .endLivenessProbe()
                .withNewReadinessProbe()
                .withNewHttpGet()
                .withPath("/readiness")
                .withNewPort(44135)
                .withScheme("HTTP")
                .endHttpGet()
                .withInitialDelaySeconds(1)
                .endReadinessProbe()
                .endContainer()
                .endSpec()
                .endTemplate()
                .endSpec()
                .build();
    }
}
