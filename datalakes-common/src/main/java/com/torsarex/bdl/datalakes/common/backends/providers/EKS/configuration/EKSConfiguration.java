/*
 * Holds the settings for a cluster built on Amazon EKS: region, SSH key name, worker node count
 * and worker instance type. Jackson fills it through the setters when the infrastructureProvider
 * type name is EKSConfiguration. Bean Validation constraints on the fields reject missing or
 * out-of-range values, while the Swagger annotations only document the accepted values.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@ApiModel(description = "Configuration for an environment inside Amazon, using Amazon EKS.")
@SuppressWarnings("unused")
public class EKSConfiguration extends InfrastructureProviderConfiguration {

    @NotNull
    @Pattern(regexp = "^us-east-1|us-west-2|eu-west-1$")
    @ApiModelProperty(value = "Region in which the EKS cluster is provisioned. The regions are restricted due to EKS availability.",
    allowableValues = "us-east-1,us-west-2,eu-west-1")
    private String region;

    /**
     * Only presence is checked; the name is not matched against any pattern here.
     */
    @NotNull
    @ApiModelProperty(value = "The name of an existing SSH key inside Amazon, to be put inside worker nodes, " +
            "to be able to access them for debugging purposes.")
    private String sshKeyName;

    @NotNull
    @Min(1)
    @Max(1000)
    private Integer nodeCount;

    /**
     * [.] matches a literal dot, so t2.small passes while t2xsmall does not. The pattern and the
     * allowableValues list below carry the same names and must be changed together.
     */
    @NotNull
    @Pattern(regexp = "^t2[.]small|t2[.]medium|t2[.]large|t2[.]xlarge|t2[.]2xlarge|" +
            "m3[.]medium|m3[.]large|m3[.]xlarge|m3[.]2xlarge|" +
            "m4[.]large|m4[.]xlarge|m4[.]2xlarge|m4[.]4xlarge|m4[.]10xlarge|" +
            "m5[.]large|m5[.]xlarge|m5[.]2xlarge|m5[.]4xlarge|m5[.]12xlarge|m5[.]24xlarge|" +
            "c4[.]large|c4[.]xlarge|c4[.]2xlarge|c4[.]4xlarge|c4[.]8xlarge|" +
            "c5[.]large|c5[.]xlarge|c5[.]2xlarge|c5[.]4xlarge|c5[.]9xlarge|c5[.]18xlarge|" +
            "i3[.]large|i3[.]xlarge|i3[.]2xlarge|i3[.]4xlarge|i3[.]8xlarge|i3[.]16xlarge|" +
            "r3[.]2xlarge|r3[.]4xlarge|r3[.]8xlarge|" +
            "r4[.]large|r4[.]xlarge|r4[.]2xlarge|r4[.]4xlarge|r4[.]8xlarge|r4[.]16xlarge|" +
            "x1[.]16xlarge|x1[.]32xlarge|" +
            "p2[.]xlarge|p2[.]8xlarge|p2[.]16xlarge|" +
            "p3[.]2xlarge|p3[.]8xlarge|p3[.]16xlarge$")
    @ApiModelProperty(value = "The instance type to be used by the worker node instances.",
            allowableValues = "t2.small,t2.medium,t2.large,t2.xlarge,t2.2xlarge," +
            "m3.medium,m3.large,m3.xlarge,m3.2xlarge," +
            "m4.large,m4.xlarge,m4.2xlarge,m4.4xlarge,m4.10xlarge," +
            "m5.large,m5.xlarge,m5.2xlarge,m5.4xlarge,m5.12xlarge,m5.24xlarge," +
            "c4.large,c4.xlarge,c4.2xlarge,c4.4xlarge,c4.8xlarge," +
            "c5.large,c5.xlarge,c5.2xlarge,c5.4xlarge,c5.9xlarge,c5.18xlarge," +
            "i3.large,i3.xlarge,i3.2xlarge,i3.4xlarge,i3.8xlarge,i3.16xlarge," +
            "r3.2xlarge,r3.4xlarge,r3.8xlarge," +
            "r4.large,r4.xlarge,r4.2xlarge,r4.4xlarge,r4.8xlarge,r4.16xlarge," +
            "x1.16xlarge,x1.32xlarge," +
            "p2.xlarge,p2.8xlarge,p2.16xlarge," +
            "p3.2xlarge,p3.8xlarge,p3.16xlarge")
    private String nodeInstanceType;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSshKeyName() {
        return sshKeyName;
    }

    public void setSshKeyName(String sshKeyName) {
        this.sshKeyName = sshKeyName;
    }

    public Integer getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    public String getNodeInstanceType() {
        return nodeInstanceType;
    }

    public void setNodeInstanceType(String nodeInstanceType) {
        this.nodeInstanceType = nodeInstanceType;
    }
}
