/*
 * Wraps CoreV1Api calls to create, read, list, replace and delete service accounts, and adds
 * create and delete variants that succeed when the account is already there or already gone.
 * createIfNotExists and deleteIfExists call the plain methods and decide by the exact ApiException
 * message. "Conflict" on create falls back to reading the existing account by its metadata name.
 * "Not Found" on delete is ignored. delete also ignores one JsonSyntaxException thrown while the
 * client parses the delete response, so a finished delete is not reported as an error.
 */
package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1ServiceAccount;
import io.kubernetes.client.models.V1ServiceAccountList;

import java.util.List;

public class ServiceAccountService {

    /**
     * Every method uses this client, and the constructor stores it as given.
     */
    private CoreV1Api coreV1Api;

    public ServiceAccountService(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    public V1ServiceAccount create(String namespaceName, V1ServiceAccount serviceAccount) throws ApiException {
        return coreV1Api.createNamespacedServiceAccount(namespaceName, serviceAccount, null);
    }

    public V1ServiceAccount createIfNotExists(String namespaceName, V1ServiceAccount serviceAccount) throws ApiException {
        try {
            return create(namespaceName, serviceAccount);
        }
        catch (ApiException ex) {
            // Only a message that is exactly "Conflict" counts as "already exists"; any other
            // message is rethrown unchanged.
            if (!ex.getMessage().equals("Conflict")) {
                throw ex;
            }
            else {
                // Returns the copy already on the server, not the object passed in, so fields that
                // differ in serviceAccount are not applied; its metadata name must be set for this
                // read.
                return read(namespaceName, serviceAccount.getMetadata().getName());
            }
        }
    }

    public V1ServiceAccount read(String namespaceName, String serviceAccountName) throws ApiException {
        return coreV1Api.readNamespacedServiceAccount(serviceAccountName, namespaceName, null, null, null);
    }

    public List<V1ServiceAccount> listForNamespace(String namespaceName) throws ApiException {
        // Lists across all namespaces with a field selector, so the server does the filtering; the
        // namespace "default" gives "metadata.namespace=default" once the API client has escaped
        // the name.
        V1ServiceAccountList serviceAccountList = coreV1Api.listServiceAccountForAllNamespaces(null,
                "metadata.namespace=" + coreV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null);
        return serviceAccountList.getItems();
    }

    public List<V1ServiceAccount> listForAllNamespaces() throws ApiException {
        V1ServiceAccountList serviceAccountList = coreV1Api.listServiceAccountForAllNamespaces(null,
                null, null, null, null, null, null, null, null);
        return serviceAccountList.getItems();
    }

    public V1ServiceAccount replace(String namespaceName, String serviceAccountName, V1ServiceAccount serviceAccount) throws ApiException {
        return coreV1Api.replaceNamespacedServiceAccount(serviceAccountName, namespaceName, serviceAccount, null);
    }

    public void delete(String namespaceName, String serviceAccountName) throws ApiException {
        try {
            // Sends empty delete options from the builder; the trailing nulls leave the optional
            // query parameters unset.
            coreV1Api.deleteNamespacedServiceAccount(serviceAccountName, namespaceName, new V1DeleteOptionsBuilder().build(), null,
                    null, null, null);
        }
        catch (JsonSyntaxException ex) {
            // ignore the client's failure to parse the delete response
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT")) {
                throw ex;
            }
        }
    }

    public void deleteIfExists(String namespaceName, String serviceAccountName) throws ApiException {
        try {
            delete(namespaceName, serviceAccountName);
        }
        catch (ApiException ex) {
            // A missing account makes this a no-op; other ApiExceptions, and JsonSyntaxExceptions
            // that delete does not ignore, still propagate.
            if (!ex.getMessage().equals("Not Found")) {
                throw ex;
            }
        }
    }
}
