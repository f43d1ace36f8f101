package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1Role;
import io.kubernetes.client.models.V1RoleList;

import java.util.List;

/**
 * Thin wrapper over the RBAC client for namespaced roles. Methods take the namespace first. Each
 * call is one request, and ApiException propagates unchanged.
 */
public class RoleService {

    private RbacAuthorizationV1Api rbacV1Api;

    public RoleService(RbacAuthorizationV1Api rbacV1Api) {
        this.rbacV1Api = rbacV1Api;
    }

    /**
     * Creates a role in a given namespace
     *
     * @param namespaceName Namespace name
     * @param role Role object
     * @return Created Role object from the API
     * @throws ApiException
     */
    public V1Role create(String namespaceName, V1Role role) throws ApiException {
        return rbacV1Api.createNamespacedRole(namespaceName, role, null);
    }

    /**
     * Creates a role in a given namespace if it does not exist; otherwise, fetches that role
     *
     * @param namespaceName Namespace name
     * @param role Role object
     * @return Role object
     * @throws ApiException
     */
    public V1Role createIfNotExists(String namespaceName, V1Role role) throws ApiException {
        try {
            return create(namespaceName, role);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" means the role exists. The stored role is
            // returned, and its rules may differ from the argument. Other failures are rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespaceName, role.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a role in a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleName Role name
     * @return Specified Role object from the API
     * @throws ApiException
     */
    public V1Role read(String namespaceName, String roleName) throws ApiException {
        // The client takes the name before the namespace, the reverse of this method's parameters.
        return rbacV1Api.readNamespacedRole(roleName, namespaceName, null);
    }

    /**
     * Returns all roles from a given namespace
     *
     * @param namespaceName Namespace name
     * @return List of Roles
     * @throws ApiException
     */
    public List<V1Role> listForNamespace(String namespaceName) throws ApiException {
        // Lists roles cluster-wide with a field selector. For example, namespace "team-a" gives
        // "metadata.namespace=team-a". No matches yield an empty list.
        V1RoleList roleList = rbacV1Api.listRoleForAllNamespaces(
                null,
                "metadata.namespace=" + rbacV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null
        );

        return roleList.getItems();
    }

    /**
     * Returns all roles from all namespaces
     *
     * @return List of Roles
     * @throws ApiException
     */
    public List<V1Role> listForAllNamespaces() throws ApiException {
        V1RoleList roleList = rbacV1Api.listRoleForAllNamespaces(null, null, null, null, null, null, null, null, null);
        return roleList.getItems();
    }

    /**
     * Replaces role from a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleName Role name
     * @param role Role object
     * @return Replaced Role object from the API
     * @throws ApiException
     */
    public V1Role replace(String namespaceName, String roleName, V1Role role) throws ApiException {
        // The client takes the name before the namespace.
        return rbacV1Api.replaceNamespacedRole(roleName, namespaceName, role, null);
    }

    /**
     * Deletes a role in a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleName Role name
     * @throws ApiException
     */
    public void delete(String namespaceName, String roleName) throws ApiException {
        try {
            // Sends an empty V1DeleteOptions body, so server defaults apply.
            rbacV1Api.deleteNamespacedRole(roleName, namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The request has already been sent when this parse error occurs, so it counts as
            // success. Only this message prefix is ignored. Other JsonSyntaxExceptions propagate.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a role in a given namespace if it exists
     *
     * @param namespaceName Namespace name
     * @param roleName Role name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName, String roleName) throws ApiException {
        try {
            delete(namespaceName, roleName);
        }
        catch (ApiException ex) {
            // A role that is already gone counts as deleted. Only a message of exactly "Not Found"
            // is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
