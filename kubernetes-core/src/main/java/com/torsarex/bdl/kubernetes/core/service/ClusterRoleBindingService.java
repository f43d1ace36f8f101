package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.models.V1ClusterRoleBinding;
import io.kubernetes.client.models.V1ClusterRoleBindingList;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;

import java.util.List;

/**
 * Thin wrapper over the RBAC client for cluster-wide role-bindings. Each method makes one request
 * to the API server and passes any ApiException through unchanged.
 */
public class ClusterRoleBindingService {

    private RbacAuthorizationV1Api rbacV1Api;

    public ClusterRoleBindingService(RbacAuthorizationV1Api rbacV1Api) {
        this.rbacV1Api = rbacV1Api;
    }

    /**
     * Creates a cluster role-binding
     *
     * @param clusterRoleBinding Cluster Role-Binding object
     * @return Created Cluster Role-Binding object from the API
     * @throws ApiException
     */
    public V1ClusterRoleBinding create(V1ClusterRoleBinding clusterRoleBinding) throws ApiException {
        return rbacV1Api.createClusterRoleBinding(clusterRoleBinding, null);
    }

    /**
     * Creates a cluster role-binding if it does not exist; otherwise, fetches that cluster role-binding
     *
     * @param clusterRoleBinding Cluster Role-Binding object
     * @return Cluster Role-Binding object
     * @throws ApiException
     */
    public V1ClusterRoleBinding createIfNotExists(V1ClusterRoleBinding clusterRoleBinding) throws ApiException {
        try {
            return create(clusterRoleBinding);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" counts as "already exists". The binding then
            // returned is the one stored on the server, which may differ from the argument. Every
            // other failure is rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(clusterRoleBinding.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a cluster role-binding
     *
     * @param clusterRoleBindingName Cluster Role-Binding name
     * @return Cluster Role-Binding object from the API
     * @throws ApiException
     */
    public V1ClusterRoleBinding read(String clusterRoleBindingName) throws ApiException {
        return rbacV1Api.readClusterRoleBinding(clusterRoleBindingName, null);
    }

    /**
     * Return all cluster role-bindings
     *
     * @return List of Cluster Role-Bindings
     * @throws ApiException
     */
    public List<V1ClusterRoleBinding> list() throws ApiException {
        V1ClusterRoleBindingList clusterRoleBindingList = rbacV1Api.listClusterRoleBinding(null, null, null, null, null, null, null, null, null);
        return clusterRoleBindingList.getItems();
    }

    /**
     * Replaces a cluster role-binding
     *
     * @param clusterRoleBindingName Cluster Role-Binding name
     * @param clusterRoleBinding Cluster Role-Binding object to be replaced
     * @return Replaced Cluster Role-Binding object from the API
     * @throws ApiException
     */
    public V1ClusterRoleBinding replace(String clusterRoleBindingName, V1ClusterRoleBinding clusterRoleBinding) throws ApiException {
        return rbacV1Api.replaceClusterRoleBinding(clusterRoleBindingName, clusterRoleBinding, null);
    }

    /**
     * Deletes a cluster role-binding
     *
     * @param clusterRoleBindingName Cluster Role-Binding name
     * @throws ApiException
     */
    public void delete(String clusterRoleBindingName) throws ApiException {
        try {
            // An empty V1DeleteOptions body is sent, so the server's default deletion behaviour
            // applies.
            rbacV1Api.deleteClusterRoleBinding(clusterRoleBindingName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The delete request has already been sent when its response fails to parse, so this
            // one parse failure is treated as success. Matching is on the message prefix. Any
            // other JsonSyntaxException propagates.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a cluster role-binding if it exists
     *
     * @param clusterRoleBindingName Cluster Role-Binding name
     * @throws ApiException
     */
    public void deleteIfExists(String clusterRoleBindingName) throws ApiException {
        try {
            delete(clusterRoleBindingName);
        }
        catch (ApiException ex) {
            // A binding that is already gone counts as deleted. Only a message of exactly "Not
            // Found" is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
