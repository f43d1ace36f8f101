/*
 * Builds Google Cloud clients for cluster management, storage, IAM, resource manager and compute,
 * all from one Credential. Each method checks whether the credential's payload is a
 * GKEJSONCredentials and, if so, parses its service-account JSON into Google credentials. For any
 * other payload, the cluster and storage clients keep their builders' default credentials, and the
 * three REST clients get a null request initializer, so this code attaches no credential. Every
 * call builds a new client, and the REST clients also get a new HTTP transport; nothing is cached
 * between calls.
 */
package com.torsarex.bdl.gke.client;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKEJSONCredentials;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.services.cloudresourcemanager.CloudResourceManager;
import com.google.api.services.compute.Compute;
import com.google.api.services.iam.v1.Iam;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.container.v1.ClusterManagerClient;
import com.google.cloud.container.v1.ClusterManagerSettings;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

public class GKEClientFactory {
    public static ClusterManagerClient getClusterManagerClient(Credential credential) throws Exception {
        ClusterManagerSettings.Builder clusterManagerSettingsBuilder = ClusterManagerSettings.newBuilder();
        if (credential.getCredentials() instanceof GKEJSONCredentials) {
            // The anonymous provider parses the JSON again each time it is asked for credentials,
            // instead of parsing once in this method.
            clusterManagerSettingsBuilder.setCredentialsProvider(new CredentialsProvider() {
                @Override
                public Credentials getCredentials() throws IOException {
                    // getBytes uses the platform default charset, and a malformed JSON document
                    // surfaces as an IOException from fromStream.
                    return ServiceAccountCredentials.fromStream(new ByteArrayInputStream(((GKEJSONCredentials) credential.getCredentials()).getJson().getBytes()));
                }
            });
        }
        ClusterManagerSettings clusterManagerSettings = clusterManagerSettingsBuilder.build();
        // The returned client holds resources, and the caller must close it, as ClusterOperations
        // does with try-with-resources.
        return ClusterManagerClient.create(clusterManagerSettings);
    }

    public static Storage getStorageClient(Credential credential) throws Exception {
        StorageOptions.Builder storageOptionsBuilder = StorageOptions.newBuilder();
        if (credential.getCredentials() instanceof GKEJSONCredentials) {
            // Unlike the cluster client, the JSON is parsed right away here, so bad JSON fails
            // this call before any storage request is made.
            storageOptionsBuilder
                .setCredentials(ServiceAccountCredentials.fromStream(new ByteArrayInputStream(((GKEJSONCredentials) credential.getCredentials()).getJson().getBytes())));
        }
        StorageOptions storageOptions = storageOptionsBuilder.build();
        return storageOptions.getService();
    }

    public static Iam getIamClient(Credential credential) throws Exception {
        GoogleCredential googleCredential = null;
        if (credential.getCredentials() instanceof GKEJSONCredentials) {
            googleCredential = GoogleCredential.fromStream(new ByteArrayInputStream(((GKEJSONCredentials) credential.getCredentials()).getJson().getBytes()));
            // Credentials parsed from service-account JSON need a scope before they can fetch
            // tokens. createScoped returns a new instance, which is why the variable is
            // reassigned.
            googleCredential = googleCredential.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        }
        // A new trusted transport is created on every call, and "BDL" is sent as the application
        // name in the request user agent.
        return new Iam.Builder(GoogleNetHttpTransport.newTrustedTransport(), JacksonFactory.getDefaultInstance(), googleCredential)
            .setApplicationName("BDL")
            .build();
    }

    /**
     * Uses the same credential handling and transport setup as getIamClient, and returns a
     * resource manager client instead.
     */
    public static CloudResourceManager getCloudResourceManagerClient(Credential credential) throws Exception {
        GoogleCredential googleCredential = null;
        if (credential.getCredentials() instanceof GKEJSONCredentials) {
            googleCredential = GoogleCredential.fromStream(new ByteArrayInputStream(((GKEJSONCredentials) credential.getCredentials()).getJson().getBytes()));
            googleCredential = googleCredential.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        }
        return new CloudResourceManager.Builder(GoogleNetHttpTransport.newTrustedTransport(), JacksonFactory.getDefaultInstance(), googleCredential)
            .setApplicationName("BDL")
            .build();
    }

    /**
     * Uses the same credential handling and transport setup as getIamClient, and returns a compute
     * client instead.
     */
    public static Compute getComputeClient(Credential credential) throws Exception {
        GoogleCredential googleCredential = null;
        if (credential.getCredentials() instanceof GKEJSONCredentials) {
            googleCredential = GoogleCredential.fromStream(new ByteArrayInputStream(((GKEJSONCredentials) credential.getCredentials()).getJson().getBytes()));
            googleCredential = googleCredential.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        }
        return new Compute.Builder(GoogleNetHttpTransport.newTrustedTransport(), JacksonFactory.getDefaultInstance(), googleCredential)
            .setApplicationName("BDL")
            .build();
    }
}
