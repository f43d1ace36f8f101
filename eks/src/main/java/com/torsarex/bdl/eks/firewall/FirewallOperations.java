/*
 * Adds or removes one inbound rule on the security group that a worker CloudFormation stack
 * created under the logical name "NodeSecurityGroup". Both public methods follow the same path:
 * look up that resource's physical id through CloudFormation, turn the FirewallRule into one
 * IpPermission with generateIpPermission, then send an EC2 authorize or revoke request for that
 * group. No state is kept between calls, and each call gets its own clients from EKSClientFactory
 * for the configured region. Creating and deleting a rule share one conversion, so a revoke
 * describes exactly what an earlier authorize added.
 */
package com.torsarex.bdl.eks.firewall;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.DescribeStackResourceRequest;
import com.amazonaws.services.cloudformation.model.DescribeStackResourceResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AmazonEC2Exception;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.RevokeSecurityGroupIngressRequest;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.eks.client.EKSClientFactory;

import java.util.ArrayList;
import java.util.Arrays;

public class FirewallOperations {

    /**
     * Any failure from the stack lookup or from EC2 propagates to the caller. Unlike in
     * deleteFirewallRule, no EC2 error code is tolerated here, so adding a rule that already
     * exists fails.
     */
    public static void createFirewallRule(EKSCredentials credential, EKSConfiguration configuration,
                                          FirewallRule firewallRule, String workersStackName) throws Exception {

        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStackResourceRequest describeStackResourceRequest = new DescribeStackResourceRequest();
        describeStackResourceRequest.setStackName(workersStackName);
        // The stack resource's logical id must match the worker template's resource name, and its
        // physical id is the security group id used below.
        describeStackResourceRequest.setLogicalResourceId("NodeSecurityGroup");

        DescribeStackResourceResult describeStackResourceResult = cloudFormationClient.describeStackResource(describeStackResourceRequest);
        AmazonEC2 ec2Client = EKSClientFactory.getEc2Client(credential, configuration.getRegion());
        IpPermission ipPermission = generateIpPermission(firewallRule);

        AuthorizeSecurityGroupIngressRequest authorizeSecurityGroupIngressRequest = new AuthorizeSecurityGroupIngressRequest();
        // The physical resource id returned by CloudFormation serves directly as the EC2 group id.
        authorizeSecurityGroupIngressRequest.setGroupId(describeStackResourceResult.getStackResourceDetail().getPhysicalResourceId());
        authorizeSecurityGroupIngressRequest.setIpPermissions(Arrays.asList(ipPermission));

        ec2Client.authorizeSecurityGroupIngress(authorizeSecurityGroupIngressRequest);
    }

    /**
     * EC2 revokes by matching protocol, port range and CIDR ranges, so the permission must be
     * rebuilt with the same conversion that createFirewallRule used.
     */
    public static void deleteFirewallRule(EKSCredentials credential, EKSConfiguration configuration,
                                          FirewallRule firewallRule, String workersStackName) throws Exception {

        AmazonCloudFormation cloudFormationClient = EKSClientFactory.getCloudFormationClient(credential, configuration.getRegion());

        DescribeStackResourceRequest describeStackResourceRequest = new DescribeStackResourceRequest();
        describeStackResourceRequest.setStackName(workersStackName);
        describeStackResourceRequest.setLogicalResourceId("NodeSecurityGroup");

        DescribeStackResourceResult describeStackResourceResult = cloudFormationClient.describeStackResource(describeStackResourceRequest);
        AmazonEC2 ec2Client = EKSClientFactory.getEc2Client(credential, configuration.getRegion());

        IpPermission ipPermission = generateIpPermission(firewallRule);

        RevokeSecurityGroupIngressRequest revokeSecurityGroupIngressRequest = new RevokeSecurityGroupIngressRequest();
        revokeSecurityGroupIngressRequest.setGroupId(describeStackResourceResult.getStackResourceDetail().getPhysicalResourceId());
        revokeSecurityGroupIngressRequest.setIpPermissions(Arrays.asList(ipPermission));

        // A rule that is already gone counts as deleted
        try {
            ec2Client.revokeSecurityGroupIngress(revokeSecurityGroupIngressRequest);
        } catch (AmazonEC2Exception ex) {
            // Only the not-found code is swallowed, which makes a repeated delete a no-op; every
            // other EC2 error is rethrown unchanged.
            if(!ex.getErrorCode().equals("InvalidPermission.NotFound")) {
                throw ex;
            }
        }

    }

    private static IpPermission generateIpPermission(FirewallRule firewallRule) {
        ArrayList<IpRange> ranges = new ArrayList<>();

        for (String ip : firewallRule.getIps().split(",")) {
            ranges.add(new IpRange().withCidrIp(ip).withDescription(firewallRule.getDescription()));
        }

        IpPermission ipPermission = new IpPermission().withIpv4Ranges(ranges);

        // EC2 reads protocol "-1" as all protocols, and in this branch no ports are set.
        if (firewallRule.getProtocol().equals("all")) {
            ipPermission.setIpProtocol("-1");
        } else {
            ipPermission.setIpProtocol(firewallRule.getProtocol());

            if (firewallRule.getPorts() != null && !firewallRule.getPorts().equals("all")) {
                // "443" gives 443..443 and "8000-8100" gives 8000..8100. Any other number of parts
                // leaves ports unset.
                String[] parts = firewallRule.getPorts().split("-");
                if (parts.length == 1) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric part such as
                    // "https", and that exception escapes to the caller.
                    ipPermission.setFromPort(Integer.valueOf(parts[0]));
                    ipPermission.setToPort(Integer.valueOf(parts[0]));
                } else if (parts.length == 2) {
                    ipPermission.setFromPort(Integer.valueOf(parts[0]));
                    ipPermission.setToPort(Integer.valueOf(parts[1]));
                }
            } else {
                // A rule with no ports, or with "all", opens the full range 0-65535.
                ipPermission.setFromPort(0);
                ipPermission.setToPort(65535);
            }
        }
        return ipPermission;
    }
}
