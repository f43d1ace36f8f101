/*
 * Creates, restricts and removes the S3 buckets used by datalakes and projects. createBucket makes
 * the bucket in the configured region. createBucketPolicy then limits access to the calling
 * identity and one named IAM user, and both the bucket and the user must already exist.
 * deleteBucket empties the bucket and then deletes it. Each method builds fresh S3, STS or IAM
 * clients from the credentials and region, so the methods share no state.
 */
package com.torsarex.bdl.eks.storage;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DeleteBucketRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetBucketPolicyRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityResult;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.eks.client.EKSClientFactory;

import java.util.Iterator;

public class StorageOperations {

    /**
     * Returns the S3 endpoint URL for us-east-1, us-west-2 and eu-west-1. For any other region,
     * both s3Region and url stay null, the bucket is created in the configured region by name, and
     * null is returned.
     */
    public static String createBucket(EKSCredentials credential, EKSConfiguration configuration, String bucketName) throws Exception {
        Region s3Region = null;
        String url = null;
        switch(configuration.getRegion()) {
            case "us-east-1":
                s3Region = Region.US_Standard;
                url = "http://s3.amazonaws.com/";
                break;
            case "us-west-2":
                s3Region = Region.US_West_2;
                url = "http://s3.us-west-2.amazonaws.com/";
                break;
            case "eu-west-1":
                s3Region = Region.EU_Ireland;
                url = "http://s3.eu-west-1.amazonaws.com/";
                break;
            default:
                break;
        }
        AmazonS3 s3Client = EKSClientFactory.getS3Client(credential,
                configuration.getRegion());
        // If the region was mapped, the enum constructor is used; otherwise the raw region string
        // from the configuration is passed unchanged.
        CreateBucketRequest createBucketRequest = s3Region == null ? new CreateBucketRequest(bucketName, configuration.getRegion())
                : new CreateBucketRequest(bucketName, s3Region);
        s3Client.createBucket(createBucketRequest);
        return url;
    }

    public static void createBucketPolicy(EKSCredentials credential, EKSConfiguration configuration, String bucketName, String userName) throws Exception {
        AWSSecurityTokenService stsClient = EKSClientFactory.getStsClient(credential,
                configuration.getRegion());
        GetCallerIdentityRequest getCallerIdentityRequest = new GetCallerIdentityRequest();
        // The caller's ARN becomes one of the two principals in the policy, so the identity that
        // creates the policy keeps access to the bucket.
        GetCallerIdentityResult getCallerIdentiyResult = stsClient.getCallerIdentity(getCallerIdentityRequest);

        AmazonIdentityManagement iamClient = EKSClientFactory.getIamClient(credential,
                configuration.getRegion());
        GetUserRequest getUserRequest = new GetUserRequest();
        getUserRequest.setUserName(userName);
        // getUser throws if the named IAM user does not exist, and then no policy is set.
        GetUserResult getUserResult = iamClient.getUser(getUserRequest);

        AmazonS3 s3Client = EKSClientFactory.getS3Client(credential,
                configuration.getRegion());
        String policyText = "{\n" +
                "    \"Version\": \"2012-10-17\",\n" +
                "    \"Statement\": [\n" +
                "        {\n" +
                "            \"Effect\": \"Allow\",\n" +
                "            \"Principal\": {\n" +
                "                \"AWS\": [\n" +
                "                    \"" + getCallerIdentiyResult.getArn() + "\",\n" +
                "                    \"" + getUserResult.getUser().getArn() + "\"\n" +
                "                ]\n" +
                "            },\n" +
                "            \"Action\": \"s3:*\",\n" +
                "            \"Resource\": [\n" +
                "                \"arn:aws:s3:::" + bucketName + "/*\",\n" +
                "                \"arn:aws:s3:::" + bucketName + "\"\n" +
                "            ]\n" +
                "        },\n" +
                "        {\n" +
                "            \"Effect\": \"Deny\",\n" +
                "            \"NotPrincipal\": {\n" +
                "                \"AWS\": [\n" +
                "                    \"" + getCallerIdentiyResult.getArn() + "\",\n" +
                "                    \"" + getUserResult.getUser().getArn() + "\"\n" +
                "                ]\n" +
                "            },\n" +
                "            \"Action\": \"s3:*\",\n" +
                "            \"Resource\": [\n" +
                "                \"arn:aws:s3:::" + bucketName + "/*\",\n" +
                "                \"arn:aws:s3:::" + bucketName + "\"\n" +
                "            ]\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        SetBucketPolicyRequest setBucketPolicyRequest = new SetBucketPolicyRequest(bucketName, policyText);
        // S3 answers "Invalid principal in policy" when it cannot yet resolve a principal, for
        // example a just-created IAM user. Only that error is retried. Starting from 4, there are
        // at most four attempts with 2.5 s waits between them, about 7.5 s in all, and the fourth
        // failure throws. Any other S3 error is rethrown on the first attempt.
        int retries = 4;
        while (true) {
            try {
                s3Client.setBucketPolicy(setBucketPolicyRequest);
                break;
            } catch (AmazonS3Exception ex) {
                if(ex.getErrorMessage().equals("Invalid principal in policy")) {
                    retries--;
                    if (retries == 0) {
                        throw new Exception("Bucket policy creation still fails with policy issues");
                    } else {
                        Thread.sleep(2500);
                    }
                } else {
                    throw ex;
                }
            }
        }
    }

    public static void deleteBucket(EKSCredentials credential, EKSConfiguration configuration, String bucketName) throws Exception {
        AmazonS3 s3Client = EKSClientFactory.getS3Client(credential,
                configuration.getRegion());
        ObjectListing objectListing = null;
        try {
            // A NoSuchBucket error means there is nothing to delete, so the method returns
            // quietly; any other listing error is rethrown.
            objectListing = s3Client.listObjects(bucketName);
        }  catch(AmazonS3Exception ex) {
            if(ex.getErrorCode().equals("NoSuchBucket")) {
                return;
            } else {
                throw ex;
            }
        }
        while (true) {
            Iterator<S3ObjectSummary> objIter = objectListing.getObjectSummaries().iterator();
            while (objIter.hasNext()) {
                // Objects are deleted one request per key, in the order the listing page returns
                // them.
                s3Client.deleteObject(bucketName, objIter.next().getKey());
            }

            // If the bucket contains many objects, the listObjects() call
            // might not return all of the objects in the first listing. Check to
            // see whether the listing was truncated. If so, retrieve the next page of objects
            // and delete them.
            if (objectListing.isTruncated()) {
                objectListing = s3Client.listNextBatchOfObjects(objectListing);
            } else {
                break;
            }
        }
        // S3 refuses to delete a bucket that still holds objects, which is why the loop above must
        // finish first.
        DeleteBucketRequest deleteBucketRequest = new DeleteBucketRequest(bucketName);
        s3Client.deleteBucket(deleteBucketRequest);
    }
}
