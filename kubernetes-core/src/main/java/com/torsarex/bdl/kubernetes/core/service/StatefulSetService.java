/*
 * Wraps AppsV1Api for stateful sets with create, read, list, replace and delete, plus idempotent
 * create and delete built on top of them. createIfNotExists tries create first. If the
 * ApiException message is exactly "Conflict", it reads and returns the stateful set already stored
 * under the given object's metadata name. deleteIfExists calls delete and swallows only "Not
 * Found". delete tolerates the client failing to parse the delete response, but only for the one
 * JsonSyntaxException message it checks.
 */
package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.AppsV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1StatefulSet;
import io.kubernetes.client.models.V1StatefulSetList;

import java.util.List;

public class StatefulSetService {

    /**
     * The Apps API group client that holds stateful sets; the constructor sets it and every method
     * uses it.
     */
    private AppsV1Api appsV1Api;

    public StatefulSetService(AppsV1Api appsV1Api) {
        this.appsV1Api = appsV1Api;
    }

    public V1StatefulSet create(String namespaceName, V1StatefulSet statefulSet) throws ApiException {
        return appsV1Api.createNamespacedStatefulSet(namespaceName, statefulSet, null);
    }

    public V1StatefulSet createIfNotExists(String namespaceName, V1StatefulSet statefulSet) throws ApiException {
        try {
            return create(namespaceName, statefulSet);
        } catch (ApiException ex) {
            // Every failure except an exact "Conflict" message goes back to the caller unchanged.
            if (!ex.getMessage().equals("Conflict")) {
                throw ex;
            } else {
                // Returns the stored stateful set and does not update it from statefulSet, so
                // differing replica counts or templates are not applied.
                return read(namespaceName, statefulSet.getMetadata().getName());
            }
        }
    }

    public V1StatefulSet read(String namespaceName, String statefulSetName) throws ApiException {
        return appsV1Api.readNamespacedStatefulSet(statefulSetName, namespaceName, null, null, null);
    }

    public List<V1StatefulSet> listForNamespace(String namespaceName) throws ApiException {
        // Sends "metadata.namespace=<escaped name>" as the field selector to the all-namespaces
        // list, so only stateful sets in that namespace come back.
        V1StatefulSetList statefulSetList = appsV1Api.listStatefulSetForAllNamespaces(null,
                "metadata.namespace=" + appsV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null);
        return statefulSetList.getItems();
    }

    public List<V1StatefulSet> listForAllNamespaces() throws ApiException {
        V1StatefulSetList statefulSetList = appsV1Api.listStatefulSetForAllNamespaces(null,
                null, null, null, null, null, null, null, null);
        return statefulSetList.getItems();
    }

    public V1StatefulSet replace(String namespaceName, String statefulSetName, V1StatefulSet statefulSet) throws ApiException {
        // Replace swaps the whole stored object for statefulSet, keyed by statefulSetName in
        // namespaceName.
        return appsV1Api.replaceNamespacedStatefulSet(statefulSetName, namespaceName, statefulSet, null);
    }

    public void delete(String namespaceName, String statefulSetName) throws ApiException {
        try {
            // Empty delete options from the builder; the null arguments leave the optional query
            // parameters unset.
            appsV1Api.deleteNamespacedStatefulSet(statefulSetName, namespaceName, new V1DeleteOptionsBuilder().build(), null,
                    null, null, null);
        } catch (JsonSyntaxException ex) {
            // ignore the client's failure to parse the delete response
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT")) {
                throw ex;
            }
        }
    }

    public void deleteIfExists(String namespaceName, String statefulSetName) throws ApiException {
        try {
            delete(namespaceName, statefulSetName);
        } catch (ApiException ex) {
            // Deleting a stateful set that is already gone is treated as success.
            if (!ex.getMessage().equals("Not Found")) {
                throw ex;
            }
        }
    }
}
