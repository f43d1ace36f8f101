package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1Namespace;
import io.kubernetes.client.models.V1NamespaceList;

import java.util.List;

/**
 * Thin wrapper over the core client for cluster-scoped namespaces. Each method is one request, and
 * ApiException propagates unchanged.
 */
public class NamespaceService {

    private CoreV1Api coreV1Api;

    public NamespaceService(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    /**
     * Creates a namespace
     *
     * @param namespace Namespace object
     * @return Created Namespace object from the API
     * @throws ApiException
     */
    public V1Namespace create(V1Namespace namespace) throws ApiException {
        return coreV1Api.createNamespace(namespace, null);
    }

    /**
     * Creates a namespace if it does not exist; otherwise, fetches that namespace
     *
     * @param namespace Namespace object
     * @return Namespace object
     * @throws ApiException
     */
    public V1Namespace createIfNotExists(V1Namespace namespace) throws ApiException {
        try {
            // Calls the client directly instead of create(). The request sent is the same.
            return coreV1Api.createNamespace(namespace, null);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" means the name is taken. The stored namespace
            // is returned instead of the argument. Other failures are rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespace.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a namespace
     *
     * @param namespaceName Namespace name
     * @return Specified Namespace object from the API
     * @throws ApiException
     */
    public V1Namespace read(String namespaceName) throws ApiException {
        return coreV1Api.readNamespace(namespaceName, null, null, null);
    }

    /**
     * Returns all namespaces
     *
     * @return List of namespaces
     * @throws ApiException
     */
    public List<V1Namespace> list() throws ApiException {
        V1NamespaceList namespaceList = coreV1Api.listNamespace(null, null, null, null, null, null, null, null, null);
        return namespaceList.getItems();
    }

    /**
     * Replaces a namespace
     *
     * @param namespaceName Namespace name
     * @param namespace Namespace object to be replaced
     * @return Replaced Namespace object from the API
     * @throws ApiException
     */
    public V1Namespace replace(String namespaceName, V1Namespace namespace) throws ApiException {
        return coreV1Api.replaceNamespace(namespaceName, namespace, null);
    }

    /**
     * Deletes a namespace
     *
     * @param namespaceName Namespace name
     * @throws ApiException
     */
    public void delete(String namespaceName) throws ApiException {
        try {
            // The server marks the namespace for deletion and removes its contents afterwards. It
            // may still be readable after this returns.
            coreV1Api.deleteNamespace(namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The request has already been sent when this parse error occurs, so it is swallowed.
            // Matching is by message prefix. Other parse errors propagate.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a namespace if it exists
     *
     * @param namespaceName Namespace name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName) throws ApiException {
        try {
            delete(namespaceName);
        }
        catch (ApiException ex) {
            // A missing namespace counts as deleted. Only a message of exactly "Not Found" is
            // swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
