/*
 * Creates and deletes Cloud Storage buckets and grants a project service account the storage admin
 * role on a bucket. Each method builds its own Storage client from the credential. createBucket
 * places the bucket in the region derived from the configured zone. deleteBucket removes the blobs
 * first, because a non-empty bucket cannot be deleted, and returns quietly when the bucket does
 * not exist.
 */
package com.torsarex.bdl.gke.storage;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKECredentials;
import com.torsarex.bdl.gke.client.GKEClientFactory;
import com.google.api.gax.paging.Page;
import com.google.cloud.Identity;
import com.google.cloud.Policy;
import com.google.cloud.Role;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;

public class StorageOperations {
    public static void createBucket(Credential credential, GKEConfiguration configuration, String bucketName) throws Exception {
        Storage storage = GKEClientFactory.getStorageClient(credential);
        String zone = configuration.getZone();
        // the region is the zone name without its trailing "-x" suffix
        String region = zone.substring(0, zone.length() - 2);
        // Zone "europe-west1-b" gives location "europe-west1". A zone shorter than two characters
        // makes substring throw.
        storage.create(BucketInfo.newBuilder(bucketName).setLocation(region).build());
    }

    public static void grantServiceAccountAccess(Credential credential, String bucketName, String accountId) throws Exception {
        Storage storage = GKEClientFactory.getStorageClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();

        // The current policy is read first and the new binding is added to it, so existing
        // bindings are kept. Role.of adds the "roles/" prefix, giving roles/storage.admin.
        Policy policy = storage.getIamPolicy(bucketName);
        Policy newPolicy =
                policy
                        .toBuilder()
                        .addIdentity(
                                Role.of("storage.admin"),
                                Identity.valueOf("serviceAccount:" + accountId + "@" +
                                        projectId + ".iam.gserviceaccount.com"))
                        .build();
        // The whole modified policy is written back in place of the one read above.
        storage.setIamPolicy(bucketName, newPolicy);
    }

    public static void deleteBucket(Credential credential, String bucketName) throws Exception {
        Storage storage = GKEClientFactory.getStorageClient(credential);

        Page<Blob> pages = null;
        try {
            pages = storage.list(bucketName);
        } catch (StorageException ex) {
            // A 404 when listing means there is no bucket, so nothing is left to delete.
            if (ex.getCode() == 404) {
                return;
            }
            throw ex;
        }

        do {
            Iterable<Blob> blobs = pages.iterateAll();
            for (Blob blob : blobs) {
                // generationMatch deletes only the generation seen in the listing; a blob
                // rewritten since then fails the precondition and throws.
                blob.delete(Blob.BlobSourceOption.generationMatch());
            }

            if (pages.hasNextPage()) {
                pages = pages.getNextPage();
            }
        } while (pages.hasNextPage());

        // storage.delete returns false when the bucket was not found; here that is turned into an
        // exception.
        Boolean deleted = storage.delete(bucketName);

        if (!deleted)
            throw new Exception("The bucket was not deleted");
    }
}
