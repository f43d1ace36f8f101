/*
 * Manages cluster-scoped storage classes through StorageV1Api, so no method takes a namespace. The
 * plain create, read, list, replace and delete calls sit alongside idempotent variants.
 * createIfNotExists calls the API directly and turns a "Conflict" ApiException into a read by
 * metadata name. deleteIfExists turns "Not Found" into a no-op. delete ignores one known
 * JsonSyntaxException from parsing the delete response.
 */
package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.StorageV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1StorageClass;
import io.kubernetes.client.models.V1StorageClassList;

import java.util.List;

public class StorageClassService {

    private StorageV1Api storageV1Api;

    public StorageClassService(StorageV1Api storageV1Api) {
        this.storageV1Api = storageV1Api;
    }

    public V1StorageClass create(V1StorageClass storageClass) throws ApiException {
        return storageV1Api.createStorageClass(storageClass, null);
    }

    public V1StorageClass createIfNotExists(V1StorageClass storageClass) throws ApiException {
        try {
            // Calls the API directly instead of create, but the request is the same.
            return storageV1Api.createStorageClass(storageClass, null);
        }
        catch (ApiException ex) {
            if (!ex.getMessage().equals("Conflict")) {
                throw ex;
            }
            else {
                // Gives back the stored storage class, not the one passed in; its metadata name
                // must be set.
                return read(storageClass.getMetadata().getName());
            }
        }
    }

    public V1StorageClass read(String storageClassName) throws ApiException {
        return storageV1Api.readStorageClass(storageClassName, null, null, null);
    }

    public List<V1StorageClass> list() throws ApiException {
        // Passing null for every filter returns all storage classes in the cluster.
        V1StorageClassList storageClassList = storageV1Api.listStorageClass(null,
                null, null, null, null, null, null, null, null);
        return storageClassList.getItems();
    }

    public V1StorageClass replace(String storageClassName, V1StorageClass storageClass) throws ApiException {
        return storageV1Api.replaceStorageClass(storageClassName, storageClass, null);
    }

    public void delete(String storageClassName) throws ApiException {
        try {
            // Empty delete options from the builder; the remaining nulls leave the optional query
            // parameters unset.
            storageV1Api.deleteStorageClass(storageClassName, new V1DeleteOptionsBuilder().build(), null,
                    null, null, null);
        }
        catch (JsonSyntaxException ex) {
            // ignore the client's failure to parse the delete response
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT")) {
                throw ex;
            }
        }
    }

    public void deleteIfExists(String storageClassName) throws ApiException {
        try {
            delete(storageClassName);
        }
        catch (ApiException ex) {
            // Only an exact "Not Found" message is ignored; every other ApiException is rethrown.
            if (!ex.getMessage().equals("Not Found")) {
                throw ex;
            }
        }
    }
}
