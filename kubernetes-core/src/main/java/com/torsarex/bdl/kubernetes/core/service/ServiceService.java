/*
 * Manages Kubernetes services through CoreV1Api with plain create, read, list, replace and delete
 * calls. createIfNotExists and deleteIfExists build on these by classifying the ApiException
 * message. A create that fails with "Conflict" returns the service named in the given object's
 * metadata instead. A delete that fails with "Not Found" is treated as done. delete ignores one
 * specific parse failure of the delete response and rethrows all others.
 */
package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.CoreV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1Service;
import io.kubernetes.client.models.V1ServiceList;

import java.util.List;

public class ServiceService {

    private CoreV1Api coreV1Api;

    public ServiceService(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    public V1Service create(String namespaceName, V1Service service) throws ApiException {
        return coreV1Api.createNamespacedService(namespaceName, service, null);
    }

    public V1Service createIfNotExists(String namespaceName, V1Service service) throws ApiException {
        try {
            return create(namespaceName, service);
        }
        catch (ApiException ex) {
            // The comparison is exact, so a differently worded conflict message is rethrown, like
            // any other failure.
            if (!ex.getMessage().equals("Conflict")) {
                throw ex;
            }
            else {
                // The existing service is returned as the server holds it, and the contents of the
                // requested service are dropped; service.getMetadata().getName() must be set.
                return read(namespaceName, service.getMetadata().getName());
            }
        }
    }

    public V1Service read(String namespaceName, String serviceName) throws ApiException {
        return coreV1Api.readNamespacedService(serviceName, namespaceName, null, null, null);
    }

    public List<V1Service> listForNamespace(String namespaceName) throws ApiException {
        // Filters on the server with the selector "metadata.namespace=" plus the escaped
        // namespace, e.g. "prod" gives "metadata.namespace=prod", while calling the all-namespaces
        // list endpoint.
        V1ServiceList serviceList = coreV1Api.listServiceForAllNamespaces(null,
                "metadata.namespace=" + coreV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null);
        return serviceList.getItems();
    }

    public List<V1Service> listForAllNamespaces() throws ApiException {
        // With every filter left null, the result holds services from every namespace the client
        // can see.
        V1ServiceList serviceList = coreV1Api.listServiceForAllNamespaces(null,
                null, null, null, null, null, null, null, null);
        return serviceList.getItems();
    }

    public V1Service replace(String namespaceName, String serviceName, V1Service service) throws ApiException {
        return coreV1Api.replaceNamespacedService(serviceName, namespaceName, service, null);
    }

    public void delete(String namespaceName, String serviceName) throws ApiException {
        try {
            coreV1Api.deleteNamespacedService(serviceName, namespaceName, new V1DeleteOptionsBuilder().build(), null,
                    null, null, null);
        }
        catch (JsonSyntaxException ex) {
            // ignore the client's failure to parse the delete response
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT")) {
                // Parse failures with any other message still reach the caller.
                throw ex;
            }
        }
    }

    public void deleteIfExists(String namespaceName, String serviceName) throws ApiException {
        try {
            delete(namespaceName, serviceName);
        }
        catch (ApiException ex) {
            // Only an exact "Not Found" is swallowed, so a missing service makes deleteIfExists
            // finish quietly.
            if (!ex.getMessage().equals("Not Found")) {
                throw ex;
            }
        }
    }
}
