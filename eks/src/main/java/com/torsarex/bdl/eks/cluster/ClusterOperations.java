/*
 * Creates, waits on and deletes an EKS control plane. createCluster draws the subnets and security
 * group from a CloudFormation VPC stack's outputs and the role ARN from IAM, then submits the
 * cluster. The VPC stack must therefore be complete and the role must exist before it is called.
 * Each method is static and gets its own client from EKSClientFactory for the configured region.
 * Create and delete return right after submitting, and waitForActive and waitForDelete poll until
 * the cluster reaches the desired state or the retries are used up.
 */
package com.torsarex.bdl.eks.cluster;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksResult;
import com.amazonaws.services.cloudformation.model.Output;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.ClusterStatus;
import com.amazonaws.services.eks.model.CreateClusterRequest;
import com.amazonaws.services.eks.model.DeleteClusterRequest;
import com.amazonaws.services.eks.model.DescribeClusterRequest;
import com.amazonaws.services.eks.model.DescribeClusterResult;
import com.amazonaws.services.eks.model.ResourceNotFoundException;
import com.amazonaws.services.eks.model.VpcConfigRequest;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleResult;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

import java.util.Arrays;
import java.util.List;

public class ClusterOperations {

    /**
     * Needs three services in turn: CloudFormation for the VPC outputs, IAM to turn eksRoleName
     * into an ARN, then EKS to submit the cluster.
     */
    public static void createCluster(EKSCredentials credential, EKSConfiguration configuration, String vpcStackName, String eksRoleName, String clusterName) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(vpcStackName);
        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);

        List<Output> outputs = describeStacksResult.getStacks().get(0).getOutputs();
        String securityGroup = null;
        List<String> subnets = null;
        for (Output output : outputs) {
            if (output.getOutputKey().equals("SecurityGroups")) {
                securityGroup = output.getOutputValue();
            } else if (output.getOutputKey().equals("SubnetIds")) {
                // The SubnetIds output is one comma-separated string; splitting it gives the list
                // form EKS expects, for example "a,b,c" becomes [a, b, c]. If the output is
                // missing, subnets stays null.
                String[] split = output.getOutputValue().split(",");
                subnets = Arrays.asList(split);
            }
        }

        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential, configuration.getRegion());

        GetRoleRequest getRoleRequest = new GetRoleRequest();
        getRoleRequest.setRoleName(eksRoleName);
        // getRole throws if the role does not exist, so no cluster request is sent in that case.
        GetRoleResult getRoleResult = iamClient.getRole(getRoleRequest);

        AmazonEKS eksClient = EKSClientFactory.getEksClient(credential, configuration.getRegion());

        CreateClusterRequest createClusterRequest = new CreateClusterRequest();
        createClusterRequest.setName(clusterName);
        createClusterRequest.setRoleArn(getRoleResult.getRole().getArn());
        VpcConfigRequest vpcConfigRequest = new VpcConfigRequest();
        vpcConfigRequest.setSubnetIds(subnets);
        vpcConfigRequest.setSecurityGroupIds(Arrays.asList(securityGroup));
        createClusterRequest.setResourcesVpcConfig(vpcConfigRequest);

        // Returns once EKS accepts the request; the cluster is not usable until waitForActive sees
        // ACTIVE.
        eksClient.createCluster(createClusterRequest);
    }

    /**
     * Polls describeCluster until the status is ACTIVE, sleeping timeoutBetweenRetries
     * milliseconds between tries; with retries = 3 it makes at most three describes before
     * throwing.
     */
    public static void waitForActive(EKSCredentials credential, EKSConfiguration configuration, String clusterName, Integer retries, Integer timeoutBetweenRetries) throws Exception {
        AmazonEKS eksClient = EKSClientFactory.getEksClient(credential, configuration.getRegion());

        DescribeClusterRequest describeClusterRequest = new DescribeClusterRequest();
        describeClusterRequest.setName(clusterName);
        DescribeClusterResult describeClusterResult = eksClient.describeCluster(describeClusterRequest);

        while (!describeClusterResult.getCluster().getStatus().equals(ClusterStatus.ACTIVE.toString())) {
            retries -= 1;
            if (retries == 0) {
                throw new Exception("Cluster not finished!");
            }

            Thread.sleep(timeoutBetweenRetries);
            describeClusterResult = eksClient.describeCluster(describeClusterRequest);
        }
    }

    /**
     * Requests deletion and returns at once; use waitForDelete to block until the cluster is gone.
     */
    public static void deleteCluster(EKSCredentials credential, EKSConfiguration configuration, String clusterName) throws Exception {
        AmazonEKS eksClient = EKSClientFactory.getEksClient(credential, configuration.getRegion());

        DeleteClusterRequest deleteClusterRequest = new DeleteClusterRequest();
        deleteClusterRequest.setName(clusterName);

        try {
            // A cluster that is already gone raises ResourceNotFoundException, which is swallowed
            // so deleting twice does not fail.
            eksClient.deleteCluster(deleteClusterRequest);
        } catch (ResourceNotFoundException ex) {
            // already deleted
        }
    }

    /**
     * A successful describe means the cluster still exists and uses up one retry. Only
     * ResourceNotFoundException ends the loop normally, and any other error propagates out of the
     * wait.
     */
    public static void waitForDelete(EKSCredentials credential, EKSConfiguration configuration, String clusterName, Integer retries, Integer timeoutBetweenRetries) throws Exception {
        AmazonEKS eksClient = EKSClientFactory.getEksClient(credential, configuration.getRegion());

        DescribeClusterRequest describeClusterRequest = new DescribeClusterRequest();
        describeClusterRequest.setName(clusterName);

        while (true) {
            try {
                eksClient.describeCluster(describeClusterRequest);
            } catch (ResourceNotFoundException ex) {
                break;
            }

            retries -= 1;
            if (retries == 0) {
                throw new Exception("Cluster is not deleted yet!");
            }

            Thread.sleep(timeoutBetweenRetries);
        }
    }

}
