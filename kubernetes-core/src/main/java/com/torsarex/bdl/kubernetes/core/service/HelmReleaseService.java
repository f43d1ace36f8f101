package com.torsarex.bdl.kubernetes.core.service;

import com.torsarex.bdl.kubernetes.common.client.api.BdlV1alpha1Api;
import com.torsarex.bdl.kubernetes.common.client.model.BdlV1alpha1HelmRelease;
import com.torsarex.bdl.kubernetes.common.client.model.BdlV1alpha1HelmReleaseList;
import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;

import java.util.List;

/**
 * Wrapper over the BdlV1alpha1Api client for Helm release custom resources. Namespaced methods
 * take the namespace first. ApiException is passed through unchanged.
 */
public class HelmReleaseService {

    private BdlV1alpha1Api bdlV1alpha1Api;

    public HelmReleaseService(BdlV1alpha1Api bdlV1alpha1Api) {
        this.bdlV1alpha1Api = bdlV1alpha1Api;
    }

    /**
     * Creates a Helm release in a given namespace
     *
     * @param namespaceName Namespace name
     * @param helmRelease Helm release object
     * @return Created Helm release object from the API
     * @throws ApiException
     */
    public BdlV1alpha1HelmRelease create(String namespaceName, BdlV1alpha1HelmRelease helmRelease) throws ApiException {
        // Overwrites the caller's apiVersion with the client's group and version, so the request
        // always matches the client. For example, group "example.com" and version "v1alpha1" give
        // "example.com/v1alpha1". The argument is modified in place.
        helmRelease.setApiVersion(bdlV1alpha1Api.getGroup() + "/" + bdlV1alpha1Api.getVersion());
        return bdlV1alpha1Api.createNamespacedHelmRelease(namespaceName, helmRelease, null);
    }

    /**
     * Creates a Helm release in a given namespace if it does not exist; otherwise, fetches that Helm release
     *
     * @param namespaceName Namespace name
     * @param helmRelease Helm release object
     * @return Helm release object
     * @throws ApiException
     */
    public BdlV1alpha1HelmRelease createIfNotExists(String namespaceName, BdlV1alpha1HelmRelease helmRelease) throws ApiException {
        try {
            return create(namespaceName, helmRelease);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" means "already exists". The stored release is
            // returned, not the argument. The argument's apiVersion has already been overwritten
            // by create. Other failures are rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespaceName, helmRelease.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a Helm release in a given namespace
     *
     * @param namespaceName Namespace name
     * @param helmReleaseName Helm release name
     * @return Specified Helm release object from the API
     * @throws ApiException
     */
    public BdlV1alpha1HelmRelease read(String namespaceName, String helmReleaseName) throws ApiException {
        // The client takes the name before the namespace, the reverse of this method's parameters.
        return bdlV1alpha1Api.readNamespacedHelmRelease(helmReleaseName, namespaceName, null, null, null);
    }

    /**
     * Returns all Helm releases from a given namespace
     *
     * @param namespaceName Namespace name
     * @return List of Helm releases
     * @throws ApiException
     */
    public List<BdlV1alpha1HelmRelease> listForNamespace(String namespaceName) throws ApiException {
        // Lists across all namespaces, filtered by a field selector. For example, namespace
        // "team-a" gives "metadata.namespace=team-a". No matches yield an empty list.
        BdlV1alpha1HelmReleaseList helmReleaseList = bdlV1alpha1Api.listHelmReleaseForAllNamespaces(
                null,
                "metadata.namespace=" + bdlV1alpha1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null
        );

        return helmReleaseList.getItems();
    }

    /**
     * Returns all Helm releases from all namespaces
     *
     * @return List of Helm releases
     * @throws ApiException
     */
    public List<BdlV1alpha1HelmRelease> listForAllNamespaces() throws ApiException {
        BdlV1alpha1HelmReleaseList helmReleaseList = bdlV1alpha1Api.listHelmReleaseForAllNamespaces(null, null, null, null, null, null, null, null, null);
        return helmReleaseList.getItems();
    }

    /**
     * Replaces a Helm release from a given namespace
     *
     * @param namespaceName Namespace name
     * @param helmReleaseName Helm release name
     * @param helmRelease Helm release object
     * @return Replaced Helm release object from the API
     * @throws ApiException
     */
    public BdlV1alpha1HelmRelease replace(String namespaceName, String helmReleaseName, BdlV1alpha1HelmRelease helmRelease) throws ApiException {
        // As in create, the caller's apiVersion is overwritten in place with group "/" version
        // before sending.
        helmRelease.setApiVersion(bdlV1alpha1Api.getGroup() + "/" + bdlV1alpha1Api.getVersion());
        return bdlV1alpha1Api.replaceNamespacedHelmRelease(helmReleaseName, namespaceName, helmRelease, null);
    }

    /**
     * Deletes a Helm release in a given namespace
     *
     * @param namespaceName Namespace name
     * @param helmReleaseName Helm release name
     * @throws ApiException
     */
    public void delete(String namespaceName, String helmReleaseName) throws ApiException {
        try {
            // An empty V1DeleteOptions body is sent, so server defaults apply.
            bdlV1alpha1Api.deleteNamespacedHelmRelease(helmReleaseName, namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The request has already been sent when the response fails to parse, so this one
            // parse failure counts as success. Other JsonSyntaxExceptions propagate.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a Helm release in a given namespace if it exists
     *
     * @param namespaceName Namespace name
     * @param helmReleaseName Helm release name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName, String helmReleaseName) throws ApiException {
        try {
            delete(namespaceName, helmReleaseName);
        }
        catch (ApiException ex) {
            // A release that is already gone counts as deleted. Only a message of exactly "Not
            // Found" is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
