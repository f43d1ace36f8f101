/*
 * Holds constant keys for the kinds of GKE resource a datalake or project owns. Firewall rules get
 * one key each, built from FIREWALL_RULE and the rule name: rule "ssh" gives "firewallRule-ssh".
 */
package com.torsarex.bdl.gke.naming;

import com.torsarex.bdl.datalakes.common.model.FirewallRule;

public class GKEResources {
    public static final String CLUSTER = "cluster";
    public static final String SHARED_BUCKET = "sharedBucket";
    public static final String SHARED_ACCOUNT = "sharedAccount";
    public static final String BDL_FIREWALL_RULE = "bdlFirewallRule";
    public static final String FIREWALL_RULE = "firewallRule";
    public static final String BUCKET = "bucket";
    public static final String BUCKET_ACCOUNT = "bucketUser";

    public static String generateFirewallRuleKey(FirewallRule firewallRule) {
        return FIREWALL_RULE + "-" + firewallRule.getName();
    }
}
