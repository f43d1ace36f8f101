/*
 * Manages the IAM role used by an EKS cluster. createRole makes the role with a trust policy,
 * attachEKSPolicies adds the two AWS-managed EKS policies to it, and deleteRole detaches its
 * policies and removes it. The role must already exist before attachEKSPolicies is called. Each
 * method builds its own IAM client, and createRole also an STS client, from the credentials and
 * the configured region, so the methods share no state.
 */
package com.torsarex.bdl.eks.role;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRoleRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

public class RoleOperations {

    public static void createRole(EKSCredentials credential, EKSConfiguration configuration, String roleName, String roleDescription) throws Exception {
        AWSSecurityTokenService stsClient = EKSClientFactory.getStsClient(credential,
                configuration.getRegion());
        // The caller's ARN is looked up so that the trust policy can name the same identity whose
        // credentials are making this call.
        GetCallerIdentityRequest getCallerIdentityRequest = new GetCallerIdentityRequest();
        GetCallerIdentityResult getCallerIdentiyResult = stsClient.getCallerIdentity(getCallerIdentityRequest);

        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential,
                configuration.getRegion());

        CreateRoleRequest createRoleRequest = new CreateRoleRequest();
        createRoleRequest.setRoleName(roleName);
        createRoleRequest.setDescription(roleDescription);
        // The trust policy has two statements: the EKS service may assume the role, and so may the
        // caller identity found above. "2012-10-17" is the IAM policy language version.
        createRoleRequest.setAssumeRolePolicyDocument("{\"Version\":\"2012-10-17\",\"Statement\":[" +
                "{\"Effect\":\"Allow\",\"Principal\":{\"Service\":\"eks.amazonaws.com\"},\"Action\":\"sts:AssumeRole\"}," +
                "{\"Effect\":\"Allow\",\"Principal\":{\"AWS\":\"" +
                getCallerIdentiyResult.getArn()
                + "\"},\"Action\":\"sts:AssumeRole\"}" +
                "]}");
        // IAM rejects this call if a role with the same name already exists, so calling createRole
        // a second time fails.
        iamClient.createRole(createRoleRequest);
    }

    public static void attachEKSPolicies(EKSCredentials credential, EKSConfiguration configuration, String roleName) throws Exception {
        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential,
                configuration.getRegion());

        // The same request object is used for both attachments; only the policy ARN changes before
        // the second call.
        AttachRolePolicyRequest attachRolePolicyRequest = new AttachRolePolicyRequest();
        attachRolePolicyRequest.setRoleName(roleName);
        attachRolePolicyRequest.setPolicyArn("arn:aws:iam::aws:policy/AmazonEKSServicePolicy");
        iamClient.attachRolePolicy(attachRolePolicyRequest);

        attachRolePolicyRequest.setPolicyArn("arn:aws:iam::aws:policy/AmazonEKSClusterPolicy");
        iamClient.attachRolePolicy(attachRolePolicyRequest);
    }

    public static void deleteRole(EKSCredentials credential, EKSConfiguration configuration, String roleName) throws Exception {
        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential,
                configuration.getRegion());

        GetRoleRequest getRoleRequest = new GetRoleRequest();
        getRoleRequest.setRoleName(roleName);
        // getRole is used as an existence check. A missing role makes deleteRole return without
        // doing anything, so deleting an already removed role is not an error.
        try {
            iamClient.getRole(getRoleRequest);
        }
        catch (NoSuchEntityException ex) {
            return;
        }
        // IAM will not delete a role that still has managed policies attached, so each attached
        // policy is detached first.
        ListAttachedRolePoliciesRequest listAttachedRolePoliciesRequest = new ListAttachedRolePoliciesRequest();
        listAttachedRolePoliciesRequest.setRoleName(roleName);
        ListAttachedRolePoliciesResult result = iamClient.listAttachedRolePolicies(listAttachedRolePoliciesRequest);
        for(AttachedPolicy policy : result.getAttachedPolicies()) {
            DetachRolePolicyRequest detachRolePolicyRequest = new DetachRolePolicyRequest();
            detachRolePolicyRequest.setRoleName(roleName);
            detachRolePolicyRequest.setPolicyArn(policy.getPolicyArn());
            iamClient.detachRolePolicy(detachRolePolicyRequest);
        }

        DeleteRoleRequest deleteRoleRequest = new DeleteRoleRequest();
        deleteRoleRequest.setRoleName(roleName);
        iamClient.deleteRole(deleteRoleRequest);
    }
}
