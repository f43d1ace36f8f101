package com.torsarex.bdl.kubernetes.core.service;

import com.google.gson.JsonSyntaxException;

import io.kubernetes.client.ApiException;
import io.kubernetes.client.apis.AppsV1Api;
import io.kubernetes.client.models.V1DeleteOptionsBuilder;
import io.kubernetes.client.models.V1Deployment;
import io.kubernetes.client.models.V1DeploymentList;

import java.util.List;

/**
 * Thin wrapper over the apps client for deployments. Namespaced methods take the namespace first.
 * Each call is one request, and ApiException propagates unchanged.
 */
public class DeploymentService {

    private AppsV1Api appsV1Api;

    public DeploymentService(AppsV1Api appsV1Api) {
        this.appsV1Api = appsV1Api;
    }

    /**
     * Creates a deployment in a given namespace
     *
     * @param namespaceName Namespace name
     * @param deployment Deployment object
     * @return Created Deployment object from the API
     * @throws ApiException
     */
    public V1Deployment create(String namespaceName, V1Deployment deployment) throws ApiException {
        return appsV1Api.createNamespacedDeployment(namespaceName, deployment, null);
    }

    /**
     * Creates a deployment in a given namespace if it does not exist; otherwise, fetches that deployment
     *
     * @param namespaceName Namespace name
     * @param deployment Deployment object
     * @return Deployment object
     * @throws ApiException
     */
    public V1Deployment createIfNotExists(String namespaceName, V1Deployment deployment) throws ApiException {
        try {
            return create(namespaceName, deployment);
        }
        catch (ApiException ex) {
            // Only a message of exactly "Conflict" is read as "already exists". The deployment
            // stored on the server is returned, and its spec may differ from the argument. Every
            // other failure is rethrown.
            if (ex.getMessage().equals("Conflict"))
                return read(namespaceName, deployment.getMetadata().getName());
            else
                throw ex;
        }
    }

    /**
     * Returns a deployment in a given namespace
     *
     * @param namespaceName Namespace name
     * @param deploymentName Deployment name
     * @return Specified Deployment object from the API
     * @throws ApiException
     */
    public V1Deployment read(String namespaceName, String deploymentName) throws ApiException {
        // The client takes the name before the namespace, the reverse of this method's parameters.
        return appsV1Api.readNamespacedDeployment(deploymentName, namespaceName, null, null, null);
    }

    /**
     * Returns all deployments from a given namespace
     *
     * @param namespaceName Namespace name
     * @return List of Deployments
     * @throws ApiException
     */
    public List<V1Deployment> listForNamespace(String namespaceName) throws ApiException {
        // Uses the cluster-wide list with a field selector instead of the namespaced list. For
        // example, namespace "team-a" gives "metadata.namespace=team-a". No matches yield an empty
        // list.
        V1DeploymentList deploymentList = appsV1Api.listDeploymentForAllNamespaces(
                null,
                "metadata.namespace=" + appsV1Api.getApiClient().escapeString(namespaceName),
                null, null, null, null, null, null, null
        );

        return deploymentList.getItems();
    }

    /**
     * Returns all deployments from all namespaces
     *
     * @return List of Deployments
     * @throws ApiException
     */
    public List<V1Deployment> listForAllNamespaces() throws ApiException {
        V1DeploymentList deploymentList = appsV1Api.listDeploymentForAllNamespaces(null, null, null, null, null, null, null, null, null);
        return deploymentList.getItems();
    }

    /**
     * Replaces deployment from a given namespace
     *
     * @param namespaceName Namespace name
     * @param deploymentName Deployment name
     * @param deployment Deployment object
     * @return Replaced Deployment object from the API
     * @throws ApiException
     */
    public V1Deployment replace(String namespaceName, String deploymentName, V1Deployment deployment) throws ApiException {
        // The client takes the name before the namespace.
        return appsV1Api.replaceNamespacedDeployment(deploymentName, namespaceName, deployment, null);
    }

    /**
     * Deletes a deployment in a given namespace
     *
     * @param namespaceName Namespace name
     * @param deploymentName Deployment name
     * @throws ApiException
     */
    public void delete(String namespaceName, String deploymentName) throws ApiException {
        try {
            // An empty V1DeleteOptions body is sent, so server defaults apply.
            appsV1Api.deleteNamespacedDeployment(deploymentName, namespaceName, new V1DeleteOptionsBuilder().build(), null, null, null, null);
        }
        // NOTE: This parse error of the delete response is ignored
        catch (JsonSyntaxException ex) {
            // The delete request has already been sent when this parse error occurs, so it is
            // treated as success. Matching is on the message prefix. Other JsonSyntaxExceptions
            // propagate.
            if (!ex.getMessage().startsWith("java.lang.IllegalStateException: Expected a string but was BEGIN_OBJECT"))
                throw ex;
        }
    }

    /**
     * Deletes a deployment in a given namespace if it exists
     *
     * @param namespaceName Namespace name
     * @param deploymentName Deployment name
     * @throws ApiException
     */
    public void deleteIfExists(String namespaceName, String deploymentName) throws ApiException {
        try {
            delete(namespaceName, deploymentName);
        }
        catch (ApiException ex) {
            // A deployment that is already gone counts as deleted. Only a message of exactly "Not
            // Found" is swallowed.
            if (!ex.getMessage().equals("Not Found"))
                throw ex;
        }
    }

}
