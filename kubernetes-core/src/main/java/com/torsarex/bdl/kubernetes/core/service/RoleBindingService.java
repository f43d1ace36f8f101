package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.RbacAuthorizationV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1RoleBinding;
import io.kubernetes.client.models.V1RoleBindingList;

import java.util.List;

/**
 * Thin wrapper over the RBAC client for namespaced role-bindings. Methods take the namespace
 * first. Each call is one request, and ApiException propagates unchanged.
 */
public class RoleBindingService {

    private RbacAuthorizationV1Api rbacV1Api;

    public RoleBindingService(RbacAuthorizationV1Api rbacV1Api) {
        this.rbacV1Api = rbacV1Api;
    }

    /**
     * Creates a role-binding in a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleBinding Role-Binding object
     * @return Created Role-Binding object from the API
     * @throws ApiException
     */
    public V1RoleBinding create(String namespaceName, V1RoleBinding roleBinding) throws ApiException {
        return rbacV1Api.createNamespacedRoleBinding(namespaceName, roleBinding, null);
    }

    /**
     * Creates a role-binding in a given namespace if it does not exist; otherwise, fetches that role-binding
     *
     * @param namespaceName Namespace name
     * @param roleBinding Role-Binding object
     * @return Role-Binding object
     * @throws ApiException
     */
    public V1RoleBinding createIfNotExists(String namespaceName, V1RoleBinding roleBinding) throws ApiException {
        try {
            return create(namespaceName, roleBinding);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" counts as "already exists". The binding stored
            // on the server is returned, and its subjects or role reference may differ from the
            // argument. Every other failure is rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespaceName, roleBinding.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a role-binding in a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleBindingName Role-Binding name
     * @return Specified Role-Binding object from the API
     * @throws ApiException
     */
    public V1RoleBinding read(String namespaceName, String roleBindingName) throws ApiException {
        // The client takes the name before the namespace, the reverse of this method's parameters.
        return rbacV1Api.readNamespacedRoleBinding(roleBindingName, namespaceName, null);
    }

    /**
     * Returns all role-bindings from a given namespace
     *
     * @param namespaceName Namespace name
     * @return List of Role-Bindings
     * @throws ApiException
     */
    public List<V1RoleBinding> listForNamespace(String namespaceName) throws ApiException {
        // Lists role-bindings cluster-wide and filters them with a field selector. For example,
        // namespace "team-a" gives "metadata.namespace=team-a". A namespace without bindings
        // yields an empty list.
        V1RoleBindingList roleBindingList = rbacV1Api.listRoleBindingForAllNamespaces(
                null,
                "metadata.namespace=" + rbacV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null
        );

        return roleBindingList.getItems();
    }

    /**
     * Returns all role-bindings from all namespaces
     *
     * @return List of Role-Bindings
     * @throws ApiException
     */
    public List<V1RoleBinding> listForAllNamespaces() throws ApiException {
        V1RoleBindingList roleBindingList = rbacV1Api.listRoleBindingForAllNamespaces(null, null, null, null, null, null, null, null, null);
        return roleBindingList.getItems();
    }

    /**
     * Replaces role-binding from a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleBindingName Role-Binding name
     * @param roleBinding Role-Binding object
     * @return Replaced Role-Binding object from the API
     * @throws ApiException
     */
    public V1RoleBinding replace(String namespaceName, String roleBindingName, V1RoleBinding roleBinding) throws ApiException {
        // The client takes the name before the namespace.
        return rbacV1Api.replaceNamespacedRoleBinding(roleBindingName, namespaceName, roleBinding, null);
    }

    /**
     * Deletes a role-binding in a given namespace
     *
     * @param namespaceName Namespace name
     * @param roleBindingName Role-Binding name
     * @throws ApiException
     */
    public void delete(String namespaceName, String roleBindingName) throws ApiException {
        try {
            // An empty V1DeleteOptions body is sent, so the server's defaults apply.
            rbacV1Api.deleteNamespacedRoleBinding(roleBindingName, namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The delete request has already been sent when its response fails to parse, so this
            // one failure is treated as success. Matching is on the message prefix. Any other
            // JsonSyntaxException propagates.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a role-binding in a given namespace if it exists
     *
     * @param namespaceName Namespace name
     * @param roleBindingName Role-Binding name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName, String roleBindingName) throws ApiException {
        try {
            delete(namespaceName, roleBindingName);
        }
        catch (ApiException ex) {
            // A binding that is already gone counts as deleted. Only a message of exactly "Not
            // Found" is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
