package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.models.V1ClusterRole;
import io.kubernetes.client.models.V1ClusterRoleList;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;

import java.util.List;

/**
 * Thin wrapper over the RBAC client for cluster roles. Each method makes one request, and
 * ApiException is passed through unchanged.
 */
public class ClusterRoleService {

    private RbacAuthorizationV1Api rbacV1Api;

    public ClusterRoleService(RbacAuthorizationV1Api rbacV1Api) {
        this.rbacV1Api = rbacV1Api;
    }

    /**
     * Creates a cluster role
     *
     * @param clusterRole Cluster Role object
     * @return Created Cluster Role object from the API
     * @throws ApiException
     */
    public V1ClusterRole create(V1ClusterRole clusterRole) throws ApiException {
        return rbacV1Api.createClusterRole(clusterRole, null);
    }

    /**
     * Creates a cluster role if it does not exist; otherwise, fetches that cluster role
     *
     * @param clusterRole Cluster Role object
     * @return Cluster role object
     * @throws ApiException
     */
    public V1ClusterRole createIfNotExists(V1ClusterRole clusterRole) throws ApiException {
        try {
            return create(clusterRole);
        }
        catch (ApiException ex) {
            // Exactly "Conflict" means the name is taken. The stored role is read back and
            // returned instead of the argument. Other failures are rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(clusterRole.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a cluster role
     *
     * @param clusterRoleName Cluster Role name
     * @return Cluster Role object from the API
     * @throws ApiException
     */
    public V1ClusterRole read(String clusterRoleName) throws ApiException {
        return rbacV1Api.readClusterRole(clusterRoleName, null);
    }

    /**
     * Returns all cluster roles
     *
     * @return List of cluster roles
     * @throws ApiException
     */
    public List<V1ClusterRole> list() throws ApiException {
        V1ClusterRoleList clusterRoleList = rbacV1Api.listClusterRole(null, null, null, null, null, null, null, null, null);
        return clusterRoleList.getItems();
    }

    /**
     * Replaces a cluster role
     *
     * @param clusterRoleName Cluster Role name
     * @param clusterRole Cluster Role object to be replaced
     * @return Replaced cluster role object from the API
     * @throws ApiException
     */
    public V1ClusterRole replace(String clusterRoleName, V1ClusterRole clusterRole) throws ApiException {
        return rbacV1Api.replaceClusterRole(clusterRoleName, clusterRole, null);
    }

    /**
     * Deletes a cluster role
     *
     * @param clusterRoleName Cluster Role name
     * @throws ApiException
     */
    public void delete(String clusterRoleName) throws ApiException {
        try {
            // Sends an empty V1DeleteOptions body, so server defaults apply.
            rbacV1Api.deleteClusterRole(clusterRoleName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The request has already been sent when this parse error occurs, so it is swallowed.
            // Only messages with this exact prefix are ignored. Other parse errors propagate.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a cluster role if it exists
     *
     * @param clusterRoleName Cluster Role name
     * @throws ApiException
     */
    public void deleteIfExists(String clusterRoleName) throws ApiException {
        try {
            delete(clusterRoleName);
        }
        catch (ApiException ex) {
            // A missing role is treated as deleted. Any message other than exactly "Not Found" is
            // rethrown.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
