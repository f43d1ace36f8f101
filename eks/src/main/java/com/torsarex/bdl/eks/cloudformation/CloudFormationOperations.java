/*
 * Drives the CloudFormation stacks that hold an EKS cluster's network and its worker nodes:
 * creating a VPC stack, creating or updating a node group stack built from that VPC stack's
 * outputs, deleting stacks, and polling each of these until it finishes. Every method is static
 * and asks EKSClientFactory for a fresh client in the configured region, so no state is kept
 * between calls. The create, update and delete calls return once the request is submitted, so
 * callers pair each with the matching waitFor method. createWorkersStack and updateWorkersStack
 * read the VPC stack's outputs, so that stack has to have finished creating before either one is
 * called.
 */
package com.torsarex.bdl.eks.cloudformation;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.AmazonCloudFormationException;
import com.amazonaws.services.cloudformation.model.Capability;
import com.amazonaws.services.cloudformation.model.CreateStackRequest;
import com.amazonaws.services.cloudformation.model.DeleteStackRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksResult;
import com.amazonaws.services.cloudformation.model.Output;
import com.amazonaws.services.cloudformation.model.Parameter;
import com.amazonaws.services.cloudformation.model.StackStatus;
import com.amazonaws.services.cloudformation.model.UpdateStackRequest;
import com.amazonaws.services.eks.model.ResourceNotFoundException;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

import java.util.Arrays;
import java.util.List;

public class CloudFormationOperations {

    /**
     * Submits creation of the VPC stack from a fixed template with no parameters and returns
     * without waiting; follow it with waitForCreateComplete on vpcStackName before anything reads
     * that stack's outputs.
     */
    public static void createVpcStack(EKSCredentials credential, EKSConfiguration configuration, String vpcStackName) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        CreateStackRequest createStackRequest = new CreateStackRequest();
        createStackRequest.setStackName(vpcStackName);
        createStackRequest.setTemplateURL("https://amazon-eks.s3-us-west-2.amazonaws.com/cloudformation/2018-08-30/amazon-eks-vpc-sample.yaml");
        cloudFormationClient.createStack(createStackRequest);
    }

    /**
     * Builds the worker node group stack by pulling network ids from the VPC stack's outputs,
     * choosing a node image by region, and sending a create request with twelve template
     * parameters plus the IAM capability.
     */
    public static void createWorkersStack(EKSCredentials credential, EKSConfiguration configuration, String workersStackName, String clusterName, String vpcStackName) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(vpcStackName);
        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);

        // A describe by stack name returns that single stack, so element 0 is the VPC stack; an
        // output key that is absent leaves its variable null, and that null is what gets sent as
        // the parameter value.
        List<Output> outputs = describeStacksResult.getStacks().get(0).getOutputs();
        String securityGroup = null;
        String subnets = null;
        String vpcId = null;
        for (Output output : outputs) {
            // Only the SecurityGroups, SubnetIds and VpcId outputs are used; any other output key
            // is ignored.
            if (output.getOutputKey().equals("SecurityGroups")) {
                securityGroup = output.getOutputValue();
            } else if (output.getOutputKey().equals("SubnetIds")) {
                subnets = output.getOutputValue();
            } else if (output.getOutputKey().equals("VpcId")) {
                vpcId = output.getOutputValue();
            }
        }

        // Each of the three listed regions maps to a fixed image id; for any other region ami
        // stays null.
        String ami = null;
        switch (configuration.getRegion()) {
            case "us-east-1":
                ami = "ami-0440e4f6b9713faf6";
                break;
            case "us-west-2":
                ami = "ami-0a54c984b9f908c81";
                break;
            case "eu-west-1":
                ami = "ami-0c7a4976cb6fafd3a";
                break;
        }

        CreateStackRequest createStackRequest = new CreateStackRequest();
        createStackRequest.setStackName(workersStackName);
        createStackRequest.setTemplateURL("https://amazon-eks.s3-us-west-2.amazonaws.com/cloudformation/2018-08-30/amazon-eks-nodegroup.yaml");

        // Node count fills both the minimum and maximum size, so the group is fixed at that size
        // (for example 3 gives min 3 and max 3). The node group name reuses the stack name, and
        // Subnets gets the raw comma-separated output, unlike createCluster, which splits it into
        // a list.
        List<Parameter> parameters = Arrays.asList(
                new Parameter().withParameterKey("ClusterName").withParameterValue(clusterName),
                new Parameter().withParameterKey("ClusterControlPlaneSecurityGroup").withParameterValue(securityGroup),
                new Parameter().withParameterKey("NodeGroupName").withParameterValue(workersStackName),
                new Parameter().withParameterKey("NodeAutoScalingGroupMinSize").withParameterValue(configuration.getNodeCount().toString()),
                new Parameter().withParameterKey("NodeAutoScalingGroupMaxSize").withParameterValue(configuration.getNodeCount().toString()),
                new Parameter().withParameterKey("NodeInstanceType").withParameterValue(configuration.getNodeInstanceType()),
                new Parameter().withParameterKey("NodeImageId").withParameterValue(ami),
                new Parameter().withParameterKey("NodeVolumeSize").withParameterValue("50"),
                new Parameter().withParameterKey("KeyName").withParameterValue(configuration.getSshKeyName()),
                new Parameter().withParameterKey("BootstrapArguments").withParameterValue(""),
                new Parameter().withParameterKey("VpcId").withParameterValue(vpcId),
                new Parameter().withParameterKey("Subnets").withParameterValue(subnets)
        );
        createStackRequest.setParameters(parameters);
        // CloudFormation refuses to create a stack that makes IAM resources unless this capability
        // is acknowledged in the request.
        createStackRequest.setCapabilities(Arrays.asList(Capability.CAPABILITY_IAM.name()));

        cloudFormationClient.createStack(createStackRequest);
    }

    /**
     * Polls the stack until its status is CREATE_COMPLETE. timeoutBetweenRetries is passed to
     * Thread.sleep, so it is in milliseconds. With retries = 3 and a stack that never completes,
     * it does three describes and two sleeps, then throws once retries reaches 0.
     */
    public static void waitForCreateComplete(EKSCredentials credential, EKSConfiguration configuration, String stackName, Integer retries, Integer timeoutBetweenRetries) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(stackName);
        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);

        // The status string is compared with the enum's text. Any other status, including a failed
        // or rolled-back one, simply keeps the loop polling until retries run out.
        while (!describeStacksResult.getStacks().get(0).getStackStatus().equals(StackStatus.CREATE_COMPLETE.toString())) {
            retries -= 1;
            if (retries == 0) {
                throw new Exception(stackName + " stack not finished creating!");
            }

            Thread.sleep(timeoutBetweenRetries);
            describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);
        }
    }

    /**
     * Sends an update to an existing worker stack. The parameters come from the same VPC-output
     * lookup and region mapping as createWorkersStack, so changing the node count or instance type
     * in the configuration and calling this resizes the group in place.
     */
    public static void updateWorkersStack(EKSCredentials credential, EKSConfiguration configuration, String workersStackName, String clusterName, String vpcStackName) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(vpcStackName);
        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);

        List<Output> outputs = describeStacksResult.getStacks().get(0).getOutputs();
        String securityGroup = null;
        String subnets = null;
        String vpcId = null;
        for (Output output : outputs) {
            if (output.getOutputKey().equals("SecurityGroups")) {
                securityGroup = output.getOutputValue();
            } else if (output.getOutputKey().equals("SubnetIds")) {
                subnets = output.getOutputValue();
            } else if (output.getOutputKey().equals("VpcId")) {
                vpcId = output.getOutputValue();
            }
        }

        String ami = null;
        switch (configuration.getRegion()) {
            case "us-east-1":
                ami = "ami-0440e4f6b9713faf6";
                break;
            case "us-west-2":
                ami = "ami-0a54c984b9f908c81";
                break;
            case "eu-west-1":
                ami = "ami-0c7a4976cb6fafd3a";
                break;
        }

        UpdateStackRequest updateStackRequest = new UpdateStackRequest();
        updateStackRequest.setStackName(workersStackName);
        updateStackRequest.setTemplateURL("https://amazon-eks.s3-us-west-2.amazonaws.com/cloudformation/2018-08-30/amazon-eks-nodegroup.yaml");
        List<Parameter> parameters = Arrays.asList(
                new Parameter().withParameterKey("ClusterName").withParameterValue(clusterName),
                new Parameter().withParameterKey("ClusterControlPlaneSecurityGroup").withParameterValue(securityGroup),
                new Parameter().withParameterKey("NodeGroupName").withParameterValue(workersStackName),
                new Parameter().withParameterKey("NodeAutoScalingGroupMinSize").withParameterValue(configuration.getNodeCount().toString()),
                new Parameter().withParameterKey("NodeAutoScalingGroupMaxSize").withParameterValue(configuration.getNodeCount().toString()),
                new Parameter().withParameterKey("NodeInstanceType").withParameterValue(configuration.getNodeInstanceType()),
                new Parameter().withParameterKey("NodeImageId").withParameterValue(ami),
                new Parameter().withParameterKey("NodeVolumeSize").withParameterValue("50"),
                new Parameter().withParameterKey("KeyName").withParameterValue(configuration.getSshKeyName()),
                new Parameter().withParameterKey("BootstrapArguments").withParameterValue(""),
                new Parameter().withParameterKey("VpcId").withParameterValue(vpcId),
                new Parameter().withParameterKey("Subnets").withParameterValue(subnets)
        );
        updateStackRequest.setParameters(parameters);
        updateStackRequest.setCapabilities(Arrays.asList(Capability.CAPABILITY_IAM.name()));

        // Returns once the update is accepted; use waitForUpdateComplete to block until the stack
        // reaches UPDATE_COMPLETE.
        cloudFormationClient.updateStack(updateStackRequest);
    }

    /**
     * Same polling scheme as waitForCreateComplete, but the target status is UPDATE_COMPLETE. Any
     * other status keeps polling until retries reach 0 and an exception is thrown.
     */
    public static void waitForUpdateComplete(EKSCredentials credential, EKSConfiguration configuration, String stackName, Integer retries, Integer timeoutBetweenRetries) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(stackName);
        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);

        while (!describeStacksResult.getStacks().get(0).getStackStatus().equals(StackStatus.UPDATE_COMPLETE.toString())) {
            retries -= 1;
            if (retries == 0) {
                throw new Exception(stackName + " stack not finished updating!");
            }

            Thread.sleep(timeoutBetweenRetries);
            describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);
        }
    }

    /**
     * Requests deletion of the stack and returns without waiting; pair it with waitForDelete.
     */
    public static void deleteStack(EKSCredentials credential, EKSConfiguration configuration, String stackName) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DeleteStackRequest deleteStackRequest = new DeleteStackRequest();
        deleteStackRequest.setStackName(stackName);

        try {
            cloudFormationClient.deleteStack(deleteStackRequest);
        } catch (ResourceNotFoundException ex) {
            // already deleted
        }
    }

    /**
     * Polls until describing the stack fails with the not-exists message, which is the only way
     * the loop ends normally. A describe that succeeds counts as still present and uses up one
     * retry; with retries = 2 that means two describes and one sleep before the exception.
     */
    public static void waitForDelete(EKSCredentials credential, EKSConfiguration configuration, String stackName, Integer retries, Integer timeoutBetweenRetries) throws Exception {
        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(stackName);

        while (true) {
            try {
                cloudFormationClient.describeStacks(describeStacksRequest);
            } catch (AmazonCloudFormationException ex) {
                // Absence is recognised only by an exact match on the service's error text for
                // this stack name; any other CloudFormation error is rethrown and stops the wait.
                if (ex.getErrorMessage().equals("Stack with id " + stackName + " does not exist")) {
                    break;
                } else {
                    throw ex;
                }
            }

            retries -= 1;
            if (retries == 0) {
                throw new Exception(stackName + " stack is not deleted yet!");
            }

            Thread.sleep(timeoutBetweenRetries);
        }
    }

}
