/*
 * Builds AWS SDK clients for EKS, CloudFormation, EC2, IAM, STS and S3 from an access key pair and
 * a region name. Each getter wraps the pair in a static credentials provider, resolves the region
 * through resolveRegionName, and builds a new client. Nothing is cached, so every call opens a
 * separate client, and its credentials never refresh for the life of that client.
 */
package com.torsarex.bdl.eks.client;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.AmazonEKSClient;
import com.amazonaws.services.eks.AmazonEKSClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;

public class EKSClientFactory {

    /**
     * The three regions of the configuration are matched here; any other name is looked up among
     * the SDK's regions, and an unknown name throws IllegalArgumentException. A null name throws
     * NullPointerException from the switch.
     */
    private static Regions resolveRegionName(String region) {
        switch (region) {
            case "us-east-1":
                return Regions.US_EAST_1;
            case "us-west-2":
                return Regions.US_WEST_2;
            case "eu-west-1":
                return Regions.EU_WEST_1;
        }
        return Regions.fromName(region);
    }

    /**
     * Returns a client bound to one region. With an unknown region name, the exception from region
     * resolution is thrown before any client is built.
     */
    public static AmazonEKS getEksClient(EKSCredentials credentials, String region) {
        // Key id and secret are read from the credentials object at call time, so later changes to
        // that object do not affect the built client.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        // A default ClientConfiguration leaves timeouts and retries at the SDK defaults, the same
        // as for the CloudFormation, EC2 and IAM getters that pass none.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        return AmazonEKSClient.builder().withRegion(awsRegion).withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withClientConfiguration(clientConfiguration).build();
    }

    public static AmazonCloudFormation getCloudFormationClient(EKSCredentials credentials, String region) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        return AmazonCloudFormationClient.builder().withRegion(awsRegion)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
    }

    /**
     * A null credentials object throws NullPointerException on the first line of every getter
     * here, before the region is checked.
     */
    public static AmazonEC2 getEc2Client(EKSCredentials credentials, String region) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        return AmazonEC2Client.builder().withRegion(awsRegion).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
    }

    /**
     * IAM is a global service, but the builder still takes a region here; AccountOperations passes
     * the configuration's region.
     */
    public static AmazonIdentityManagement getIamClient(EKSCredentials credentials, String region) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        return AmazonIdentityManagementClient.builder().withRegion(awsRegion)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
    }

    /**
     * Built the same way as the EKS client, with a default ClientConfiguration, so the same region
     * and credential rules apply.
     */
    public static AWSSecurityTokenService getStsClient(EKSCredentials credentials, String region) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        return AWSSecurityTokenServiceClient.builder().withRegion(awsRegion).withClientConfiguration(clientConfiguration)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
    }

    /**
     * Like the other getters it returns a new client per call, each with its own connection pool,
     * so reusing the returned client avoids building one per request.
     */
    public static AmazonS3 getS3Client(EKSCredentials credentials, String region) {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(credentials.getAccessKeyId(),
                credentials.getSecretAccessKey());
        Regions awsRegion = resolveRegionName(region);
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        return AmazonS3Client.builder().withRegion(awsRegion).withClientConfiguration(clientConfiguration)
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
    }
}
