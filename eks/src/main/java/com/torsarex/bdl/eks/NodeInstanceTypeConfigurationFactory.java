/*
 * Maps an instance type name to a fixed core count and RAM size by exact string match, returning a
 * new NodeInstanceTypeConfiguration on each call. The table is the only source of these figures
 * here. A name missing from it fails with a checked Exception, so any new type needs its own case
 * before it can be resolved.
 */
package com.torsarex.bdl.eks;

public class NodeInstanceTypeConfigurationFactory {

    /**
     * The lookup is case-sensitive and whitespace matters: "m5.xlarge" yields 4 cores and 16.0 GB,
     * while "M5.xlarge" or "m5.xlarge " falls to the default and throws. A null argument throws
     * NullPointerException from the string switch before any case is tried.
     */
    public static NodeInstanceTypeConfiguration getConfigurationForInstanceNodeType(String instanceNodeType) throws Exception {
        switch (instanceNodeType) {
            // Each case passes cores first, as an int literal boxed to Integer, then RAM in
            // gigabytes as a double literal. The .0 suffix is required because an int in the
            // second position would not convert to Double.
            case "t2.small":
                return new NodeInstanceTypeConfiguration(1, 2.0);
            case "t2.medium":
                return new NodeInstanceTypeConfiguration(2, 4.0);
            case "t2.large":
                return new NodeInstanceTypeConfiguration(2, 8.0);
            case "t2.xlarge":
                return new NodeInstanceTypeConfiguration(4, 16.0);
            case "t2.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 32.0);
            case "m3.medium":
                return new NodeInstanceTypeConfiguration(1, 3.75);
            case "m3.large":
                return new NodeInstanceTypeConfiguration(2, 7.5);
            case "m3.xlarge":
                return new NodeInstanceTypeConfiguration(4, 15.0);
            case "m3.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 30.0);
            // Several names share the same figures: t2.large, m4.large and m5.large all give 2
            // cores and 8.0 GB. Callers therefore cannot tell the type back from the returned
            // object.
            case "m4.large":
                return new NodeInstanceTypeConfiguration(2, 8.0);
            case "m4.xlarge":
                return new NodeInstanceTypeConfiguration(4, 16.0);
            case "m4.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 32.0);
            case "m4.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 64.0);
            case "m4.10xlarge":
                return new NodeInstanceTypeConfiguration(40, 160.0);
            case "m5.large":
                return new NodeInstanceTypeConfiguration(2, 8.0);
            case "m5.xlarge":
                return new NodeInstanceTypeConfiguration(4, 16.0);
            case "m5.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 32.0);
            case "m5.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 64.0);
            case "m5.12xlarge":
                return new NodeInstanceTypeConfiguration(48, 192.0);
            case "m5.24xlarge":
                return new NodeInstanceTypeConfiguration(96, 384.0);
            // In the c4 rows RAM is 1.875 GB per core (2 cores give 3.75), while the c5 rows use 2
            // GB per core (2 cores give 4.0).
            case "c4.large":
                return new NodeInstanceTypeConfiguration(2, 3.75);
            case "c4.xlarge":
                return new NodeInstanceTypeConfiguration(4, 7.5);
            case "c4.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 15.0);
            case "c4.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 30.0);
            case "c4.8xlarge":
                return new NodeInstanceTypeConfiguration(36, 60.0);
            case "c5.large":
                return new NodeInstanceTypeConfiguration(2, 4.0);
            case "c5.xlarge":
                return new NodeInstanceTypeConfiguration(4, 8.0);
            case "c5.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 16.0);
            case "c5.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 32.0);
            case "c5.9xlarge":
                return new NodeInstanceTypeConfiguration(36, 72.0);
            case "c5.18xlarge":
                return new NodeInstanceTypeConfiguration(72, 144.0);
            // The i3 and r4 rows share 7.625 GB per core: 2 cores give 15.25 and 64 cores give
            // 488.0.
            case "i3.large":
                return new NodeInstanceTypeConfiguration(2, 15.25);
            case "i3.xlarge":
                return new NodeInstanceTypeConfiguration(4, 30.5);
            case "i3.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 61.0);
            case "i3.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 122.0);
            case "i3.8xlarge":
                return new NodeInstanceTypeConfiguration(32, 244.0);
            case "i3.16xlarge":
                return new NodeInstanceTypeConfiguration(64, 488.0);
            case "r3.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 61.0);
            case "r3.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 122.0);
            case "r3.8xlarge":
                return new NodeInstanceTypeConfiguration(32, 244.0);
            case "r4.large":
                return new NodeInstanceTypeConfiguration(2, 15.25);
            case "r4.xlarge":
                return new NodeInstanceTypeConfiguration(4, 30.5);
            case "r4.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 61.0);
            case "r4.4xlarge":
                return new NodeInstanceTypeConfiguration(16, 122.0);
            case "r4.8xlarge":
                return new NodeInstanceTypeConfiguration(32, 244.0);
            case "r4.16xlarge":
                return new NodeInstanceTypeConfiguration(64, 488.0);
            // The x1 rows give 15.25 GB per core, as does p2.xlarge, so x1.32xlarge reports 1952.0
            // GB for 128 cores.
            case "x1.16xlarge":
                return new NodeInstanceTypeConfiguration(64, 976.0);
            case "x1.32xlarge":
                return new NodeInstanceTypeConfiguration(128, 1952.0);
            case "p2.xlarge":
                return new NodeInstanceTypeConfiguration(4, 61.0);
            case "p2.8xlarge":
                return new NodeInstanceTypeConfiguration(32, 488.0);
            case "p2.16xlarge":
                return new NodeInstanceTypeConfiguration(64, 732.0);
            case "p3.2xlarge":
                return new NodeInstanceTypeConfiguration(8, 61.0);
            case "p3.8xlarge":
                return new NodeInstanceTypeConfiguration(32, 244.0);
            case "p3.16xlarge":
                return new NodeInstanceTypeConfiguration(64, 488.0);
            // The message is the same for every unmatched name and does not include the rejected
            // value.
            default:
                throw new Exception("Unknown instance node type");
        }
    }
}
