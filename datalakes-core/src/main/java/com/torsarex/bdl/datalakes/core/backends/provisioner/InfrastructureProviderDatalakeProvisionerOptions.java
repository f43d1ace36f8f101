package com.torsarex.bdl.datalakes.core.backends.provisioner;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings the stage handlers read while they run, taken from the bdl.* properties.
 */
@Component
public class InfrastructureProviderDatalakeProvisionerOptions {

  /**
   * How many times a failed stage is retried before the operation is marked failed.
   */
  @Value("${bdl.maxRetriesForStage}")
  private Integer maxRetriesForStage;

  /**
   * Path of the aws-iam-authenticator executable that makes the EKS bearer tokens.
   */
  @Value("${bdl.awsAuthenticatorPath}")
  private String awsAuthenticatorPath;

  /**
   * CIDR IPs that the internal firewall rule of a new datalake lets in.
   */
  @Value("${bdl.ipsForFirewall}")
  private List<String> ipsForFirewall;

  public Integer getMaxRetriesForStage() {
    return maxRetriesForStage;
  }

  public String getAwsAuthenticatorPath() {
    return awsAuthenticatorPath;
  }

  public List<String> getIpsForFirewall() {
    return ipsForFirewall;
  }
}
