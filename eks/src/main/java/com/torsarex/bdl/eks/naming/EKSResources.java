/*
 * Fixed string keys, one for each of the eight kinds of resource that EKSNameFactory builds names
 * for: role, VPC stack, cluster, workers stack, and the shared and project buckets and their
 * users.
 */
package com.torsarex.bdl.eks.naming;

public class EKSResources {

    public static final String ROLE = "role";
    public static final String VPC_STACK = "vpcStack";
    public static final String CLUSTER = "cluster";
    public static final String WORKERS_STACK = "workersStack";
    public static final String SHARED_BUCKET = "sharedBucket";
    public static final String SHARED_USER = "sharedUser";
    public static final String BUCKET = "bucket";
    public static final String BUCKET_USER = "bucketUser";
}
