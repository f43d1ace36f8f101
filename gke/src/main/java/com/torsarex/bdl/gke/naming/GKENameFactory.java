/*
 * Derives GCP resource names by adding fixed prefixes to a datalake name or a project db name.
 * Underscores in project db names become hyphens, e.g. "sales_db" gives "project-sales-db" and
 * "b-sales-db". Firewall rule names join the owner and the rule name with hyphens: datalake
 * "lake1" with rule "ssh" gives "dl-lake1-ssh". Length and case are not checked.
 */
package com.torsarex.bdl.gke.naming;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.projects.common.model.Project;

public class GKENameFactory {

    public static String clusterName(Datalake datalake) {
        return datalake.getName();
    }

    public static String sharedBucketName(Datalake datalake) {
        return "shared-" + datalake.getName();
    }

    public static String sharedBucketAccount(Datalake datalake) {
        return "sb-" + datalake.getName();
    }

    /**
     * The prefix "datalake-" keeps the datalake's own rule apart from user rules, which use "dl-".
     */
    public static String internalDatalakeFirewallRuleName(Datalake datalake) {
        return "datalake-" + datalake.getName();
    }

    public static String datalakeFirewallRuleName(Datalake datalake, FirewallRule firewallRule) {
        return "dl-" + datalake.getName() + "-" + firewallRule.getName();
    }

    public static String projectBucketName(Project project) {
        return "project-" + project.getDbName().replace("_", "-");
    }

    public static String projectBucketAccount(Project project) {
        return "b-" + project.getDbName().replace("_", "-");
    }

    public static String projectFirewallRuleName(Project project, FirewallRule firewallRule) {
        return "pr-" + project.getDbName().replace("_", "-") + "-" + firewallRule.getName();
    }
}
