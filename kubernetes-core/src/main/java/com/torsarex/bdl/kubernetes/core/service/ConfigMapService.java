package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1ConfigMap;
import io.kubernetes.client.models.V1ConfigMapList;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;

import java.util.List;

/**
 * Thin wrapper over the core client for config maps. Namespaced methods take the namespace first.
 * Each call is one request, and ApiException propagates.
 */
public class ConfigMapService {

    private CoreV1Api coreV1Api;

    public ConfigMapService(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    /**
     * Creates a config map in a given namespace
     *
     * @param namespaceName Namespace name
     * @param configMap ConfigMap object
     * @return Created Config Map object from the API
     * @throws ApiException
     */
    public V1ConfigMap create(String namespaceName, V1ConfigMap configMap) throws ApiException {
        return coreV1Api.createNamespacedConfigMap(namespaceName, configMap, null);
    }

    /**
     * Creates a config map in a given namespace if it does not exist; otherwise, fetches that Config Map
     *
     * @param namespaceName Namespace name
     * @param configMap ConfigMap object
     * @return Config Map object
     * @throws ApiException
     */
    public V1ConfigMap createIfNotExists(String namespaceName, V1ConfigMap configMap) throws ApiException {
        try {
            return create(namespaceName, configMap);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" is read as "already exists". The stored config
            // map is returned, and its data may differ from the argument. Other failures are
            // rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespaceName, configMap.getMetadata().getName());
            else
               throw ex;
        }
    }

    /**
     * Returns a config map in a given namespace
     *
     * @param namespaceName Namespace name
     * @param configMapName ConfigMap name
     * @return Specified Config Map object from the API
     * @throws ApiException
     */
    public V1ConfigMap read(String namespaceName, String configMapName) throws ApiException {
        // The client takes the name before the namespace, the reverse of this method's parameters.
        return coreV1Api.readNamespacedConfigMap(configMapName, namespaceName, null, null, null);
    }

    /**
     * Returns all config maps from a given namespace
     *
     * @param namespaceName Namespace name
     * @return List of Config Maps
     * @throws ApiException
     */
    public List<V1ConfigMap> listForNamespace(String namespaceName) throws ApiException {
        // Queries the cluster-wide endpoint filtered by a field selector, not the namespaced
        // endpoint. For example, namespace "team-a" gives the selector
        // "metadata.namespace=team-a". A namespace with no config maps yields an empty list.
        V1ConfigMapList configMapList = coreV1Api.listConfigMapForAllNamespaces(
                null,
                "metadata.namespace=" + coreV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null
        );

        return configMapList.getItems();
    }

    /**
     * Returns all config maps from all namespaces
     *
     * @return List of Config Maps
     * @throws ApiException
     */
    public List<V1ConfigMap> listForAllNamespaces() throws ApiException {
        V1ConfigMapList configMapList = coreV1Api.listConfigMapForAllNamespaces(null, null, null, null, null, null, null, null, null);
        return configMapList.getItems();
    }

    /**
     * Replaces config map object from a given namespace
     *
     * @param namespaceName Namespace name
     * @param configMapName ConfigMap name
     * @param configMap Configuration object to be replaced
     * @return Replaced ConfigMap object from the API
     * @throws ApiException
     */
    public V1ConfigMap replace(String namespaceName, String configMapName, V1ConfigMap configMap) throws ApiException {
        // The client takes the name before the namespace.
        return coreV1Api.replaceNamespacedConfigMap(configMapName, namespaceName, configMap, null);
    }

    /**
     * Deletes config map in a given namespace
     *
     * @param namespaceName Namespace name
     * @param configMapName ConfigMap name
     * @throws ApiException
     */
    public void delete(String namespaceName, String configMapName) throws ApiException {
        try {
            // Sends an empty V1DeleteOptions body, so the server's defaults apply.
            coreV1Api.deleteNamespacedConfigMap(configMapName, namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The request has already been sent when the response fails to parse, so this one
            // parse failure counts as success. Matching is by message prefix. Any other
            // JsonSyntaxException propagates.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes config map in a given namespace if it exists
     *
     * @param namespaceName Namespace name
     * @param configMapName ConfigMap name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName, String configMapName) throws ApiException {
        try {
            delete(namespaceName, configMapName);
        }
        catch (ApiException ex) {
            // A config map that is already gone counts as deleted. Only a message of exactly "Not
            // Found" is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
