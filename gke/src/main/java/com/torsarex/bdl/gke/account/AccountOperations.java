/*
 * Manages IAM service accounts in the project named by the given credential. Each static method
 * builds an IAM client from that credential through GKEClientFactory, reads the project id from
 * the credential's GKECredentials payload and sends one IAM request. The key and delete calls
 * address the account by the email built from accountId and the project id, so they expect the
 * same id that was passed to createServiceAccount. The key call returns a GKEJSONCredentials, the
 * type whose JSON GKEClientFactory reads to authenticate clients.
 */
package com.torsarex.bdl.gke.account;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKECredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKEJSONCredentials;
import com.torsarex.bdl.gke.client.GKEClientFactory;
import com.google.api.services.iam.v1.Iam;
import com.google.api.services.iam.v1.model.CreateServiceAccountKeyRequest;
import com.google.api.services.iam.v1.model.CreateServiceAccountRequest;
import com.google.api.services.iam.v1.model.ServiceAccount;
import com.google.api.services.iam.v1.model.ServiceAccountKey;

import java.util.Base64;

public class AccountOperations {
    /**
     * Creates a service account
     *
     * @param credential         Credentials object
     * @param accountId          Identifier of the service account
     * @param accountDisplayName Name of the service account
     * @throws Exception
     */
    public static void createServiceAccount(Credential credential, String accountId, String accountDisplayName)
        throws Exception {
        Iam service = GKEClientFactory.getIamClient(credential);
        // The cast needs the credential's payload to be a GKECredentials; any other type throws
        // ClassCastException here, after the client has already been built.
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();

        ServiceAccount serviceAccount = new ServiceAccount();
        serviceAccount.setDisplayName(accountDisplayName);
        CreateServiceAccountRequest request = new CreateServiceAccountRequest();
        request.setAccountId(accountId);
        request.setServiceAccount(serviceAccount);
        service
            .projects()
            .serviceAccounts()
            .create("projects/" + projectId, request)
            .execute();
    }

    /**
     * Creates a service account key
     *
     * @param credential Credentials object
     * @return Credentials generated credentials
     * @throws Exception
     */
    public static GKEJSONCredentials createServiceAccountKey(Credential credential, String accountId)
        throws Exception {
        Iam service = GKEClientFactory.getIamClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();
        // The "-" in place of a project id lets IAM take the project from the account email; the
        // empty key request leaves the key type to the service's defaults.
        ServiceAccountKey key = service
            .projects()
            .serviceAccounts()
            .keys()
            .create("projects/-/serviceAccounts/" + accountId + "@" + projectId + ".iam.gserviceaccount.com", new CreateServiceAccountKeyRequest())
            .execute();
        // IAM returns the private key data base64-encoded; the MIME decoder also tolerates line
        // breaks in that text.
        byte[] decoded = Base64.getMimeDecoder().decode(key.getPrivateKeyData());
        GKEJSONCredentials accountCredential = new GKEJSONCredentials();
        // The decoded bytes are a service-account JSON document, turned into text with the
        // platform default charset.
        accountCredential.setJson(new String(decoded));
        accountCredential.setProjectId(projectId);
        return accountCredential;
    }

    /**
     * Delete a service account
     *
     * @param credential Credentials object
     * @throws Exception
     */
    public static void deleteServiceAccount(Credential credential, String accountId) throws Exception {
        Iam service = GKEClientFactory.getIamClient(credential);
        GKECredentials googleCredentials = (GKECredentials) credential.getCredentials();
        String projectId = googleCredentials.getProjectId();
        service
            .projects()
            .serviceAccounts()
            .delete("projects/-/serviceAccounts/" + accountId + "@" + projectId + ".iam.gserviceaccount.com")
            .execute();
    }
}
