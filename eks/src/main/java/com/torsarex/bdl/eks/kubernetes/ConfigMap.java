/*
 * Reads the outputs of the worker CloudFormation stack and takes the value under
 * "NodeInstanceRole". It returns that role ARN as a YAML list entry that maps the role to the
 * system:bootstrappers and system:nodes groups.
 */
package com.torsarex.bdl.eks.kubernetes;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksResult;
import com.amazonaws.services.cloudformation.model.Output;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

import java.util.List;

public class ConfigMap {

    public static String generateDataForWorkers(EKSCredentials credential, EKSConfiguration configuration,
                                              String workersStackName) throws Exception {

        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStacksRequest describeStacksRequest = new DescribeStacksRequest();
        describeStacksRequest.setStackName(workersStackName);

        DescribeStacksResult describeStacksResult = cloudFormationClient.describeStacks(describeStacksRequest);
        // Only the first stack in the result is used. Describing by name returns the stack with
        // that name, and a stack that does not exist raises an exception from the client.
        List<Output> outputs = describeStacksResult.getStacks().get(0).getOutputs();

        String workersArn=null;

        // If several outputs match, the last one wins. If none matches, workersArn stays null, and
        // string concatenation writes the text "null" into the role ARN.
        for (Output output : outputs) {
            if (output.getOutputKey().equals("NodeInstanceRole")) {
                workersArn=output.getOutputValue();
            }
        }

        // The placeholder {{EC2PrivateDNSName}} is kept as literal text. An ARN "arn:x" gives a
        // first line of - rolearn: "arn:x", followed by the two groups and the username line.
        return "- rolearn: \""+workersArn+
                "\"\n  groups:\n  - \"system:bootstrappers\"\n  - \"system:nodes\"\n  username: \"system:node:{{EC2PrivateDNSName}}\"\n";

    }
}
