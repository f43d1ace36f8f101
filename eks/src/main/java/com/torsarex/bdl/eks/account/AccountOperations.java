/*
 * Creates and removes IAM users and their access keys, using an IAM client built from the supplied
 * credentials and the configuration's region. createUser and createUserKey are separate calls, so
 * a caller that needs a user with a key must call them in that order. deleteUser removes every
 * listed key before the user itself and does nothing when the user is absent.
 */
package com.torsarex.bdl.eks.account;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

public class AccountOperations {

    /**
     * Builds a fresh client per call, and any SDK failure propagates unchanged to the caller.
     */
    public static void createUser(EKSCredentials credential, EKSConfiguration configuration, String userName) throws Exception {
        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential, configuration.getRegion());
        CreateUserRequest createUserRequest = new CreateUserRequest();
        createUserRequest.setUserName(userName);
        iamClient.createUser(createUserRequest);
    }

    public static EKSCredentials createUserKey(EKSCredentials credential, EKSConfiguration configuration, String userName)
            throws Exception {
        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential, configuration.getRegion());
        CreateAccessKeyRequest createAccessKeyRequest = new CreateAccessKeyRequest();
        createAccessKeyRequest.setUserName(userName);
        // IAM returns the secret key only in this response, so the returned object is the one
        // chance to keep it; only the key id and secret are set on it.
        CreateAccessKeyResult result = iamClient.createAccessKey(createAccessKeyRequest);
        EKSCredentials accountCredential = new EKSCredentials();
        accountCredential.setAccessKeyId(result.getAccessKey().getAccessKeyId());
        accountCredential.setSecretAccessKey(result.getAccessKey().getSecretAccessKey());
        return accountCredential;
    }

    public static void deleteUser(EKSCredentials credential, EKSConfiguration configuration, String userName) throws Exception {
        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential, configuration.getRegion());
        // delete access key
        ListAccessKeysRequest listAccessKeysRequest = new ListAccessKeysRequest();
        listAccessKeysRequest.setUserName(userName);
        // Listing keys doubles as an existence check: NoSuchEntityException means there is no such
        // user, so the method returns without error and repeated deletes are harmless.
        ListAccessKeysResult result = null;
        try {
            result = iamClient.listAccessKeys(listAccessKeysRequest);
        } catch (NoSuchEntityException ex){
            // user doesn't exist
            return;
        }
        // Keys are deleted first because IAM refuses to delete a user that still owns access keys.
        for (AccessKeyMetadata key : result.getAccessKeyMetadata()) {
            DeleteAccessKeyRequest deleteAccessKeyRequest = new DeleteAccessKeyRequest();
            deleteAccessKeyRequest.setUserName(userName);
            deleteAccessKeyRequest.setAccessKeyId(key.getAccessKeyId());
            iamClient.deleteAccessKey(deleteAccessKeyRequest);
        }

        // delete user
        DeleteUserRequest deleteUserRequest = new DeleteUserRequest();
        deleteUserRequest.setUserName(userName);
        // Runs only after every listed key has been deleted, so a failure here leaves the user in
        // place but without keys.
        iamClient.deleteUser(deleteUserRequest);
    }
}
