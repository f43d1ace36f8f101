/*
 * Builds AWS resource names for a datalake or project by joining the datalake name, or the
 * project's database name, with a fixed suffix, or a fixed prefix for bucket names. Each method
 * only concatenates strings, so there is no shared state and the same input always gives the same
 * name.
 */
package com.torsarex.bdl.eks.naming;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.projects.common.model.Project;

public class EKSNameFactory {

    public static String roleName(Datalake datalake) {
        return datalake.getName() + "-" + "eks-role";
    }

    public static String vpcStackName(Datalake datalake) {
        return datalake.getName() + "-" + "vpc";
    }

    public static String clusterName(Datalake datalake) {
        return datalake.getName() + "-" + "cluster";
    }

    public static String workersStackName(Datalake datalake) {
        return datalake.getName() + "-" + "workers";
    }

    public static String sharedBucketName(Datalake datalake) {
        return "bdl-shared" + "-" + datalake.getName();
    }

    public static String sharedBucketUser(Datalake datalake) {
        return datalake.getName() + "-" + "sb-admin";
    }

    /**
     * Underscores become hyphens because S3 bucket names may not contain underscores; for example,
     * dbName sales_raw gives bdl-project-sales-raw.
     */
    public static String projectBucketName(Project project) {
        return "bdl-project" + "-" + project.getDbName().replace("_", "-");
    }

    /**
     * The same underscore replacement is applied here, so dbName sales_raw gives
     * sales-raw-b-admin.
     */
    public static String projectBucketUser(Project project) {
        return project.getDbName().replace("_", "-") + "-" + "b-admin";
    }

}
