/*
 * Runs the GKE creation as a chain of stages: executeStage dispatches on the stage name and passes
 * each method the name of its successor, which the method queues with addNextStage once its step
 * succeeds. Each resource step writes the made name into createdResources and saves the datalake
 * right away, and later stages read those names back instead of deriving them. So the bucket and
 * account stages depend on earlier records, and the delete handler and provisioner find resources
 * under the same keys.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.GKE.handler;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKEJSONCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.DatalakeSharedBucketInformation;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.common.handler.CommonCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.gke.account.AccountOperations;
import com.torsarex.bdl.gke.cluster.ClusterOperations;
import com.torsarex.bdl.gke.firewall.FirewallOperations;
import com.torsarex.bdl.gke.naming.GKENameFactory;
import com.torsarex.bdl.gke.naming.GKEResources;
import com.torsarex.bdl.gke.storage.StorageOperations;

import java.util.HashMap;

/**
 * Provisions a GKE datalake as a chain of named stages: the cluster, the shared bucket with the
 * service account that reaches it (its key kept in the vault), the firewall rules, then the common
 * Kubernetes stages. What is made is recorded in createdResources under the GKEResources keys.
 */
public class GKECreateHandler extends CommonCreateHandler {

  /**
   * Each constant is both a switch label in executeStage and a key or value in followingStage; the
   * two must stay spelled alike or a stage becomes unreachable.
   */
  protected static final String CREATE_CLUSTER = "createCluster";
  protected static final String WAIT_FOR_CLUSTER = "waitForCluster";
  protected static final String CREATE_SHARED_BUCKET_ACCOUNT = "createSharedBucketAccount";
  protected static final String CREATE_SHARED_BUCKET_ACCOUNT_KEY = "createSharedBucketAccountKey";
  protected static final String GRANT_SHARED_BUCKET_ACCESS = "grantSharedBucketAccess";
  protected static final String CREATE_FIREWALL_RULE = "createFirewallRule";
  protected static final String CREATE_CLIENT_FIREWALL_RULES = "createClientFirewallRules";

  public GKECreateHandler(Datalake datalake, DatalakeService datalakeService,
                          InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, provisioner, options);
    // The bucket's account needs the bucket, and the Kubernetes stages need a running cluster.
    // "setDatalakeAsRunning" has no entry because it is the last stage.
    followingStage = new HashMap<String, String>() {{
      // Ownership is set first, so the cluster is only requested for a datalake that already has
      // an owner.
      put("setDatalakeOwner", CREATE_CLUSTER);
      put(CREATE_CLUSTER, WAIT_FOR_CLUSTER);
      put(WAIT_FOR_CLUSTER, "createSharedBucket");
      put("createSharedBucket", CREATE_SHARED_BUCKET_ACCOUNT);
      put(CREATE_SHARED_BUCKET_ACCOUNT, CREATE_SHARED_BUCKET_ACCOUNT_KEY);
      put(CREATE_SHARED_BUCKET_ACCOUNT_KEY, GRANT_SHARED_BUCKET_ACCESS);
      put(GRANT_SHARED_BUCKET_ACCESS, CREATE_FIREWALL_RULE);
      put(CREATE_FIREWALL_RULE, CREATE_CLIENT_FIREWALL_RULES);
      put(CREATE_CLIENT_FIREWALL_RULES, "createSystemNamespace");
      put("createSystemNamespace", "installAddonsIntoSystemNamespace");
      put("installAddonsIntoSystemNamespace", "createServicesNamespace");
      put("createServicesNamespace", "grantAddonsAccessToServicesNamespace");
      put("grantAddonsAccessToServicesNamespace", "setDatalakeAsRunning");
    }};
  }

  @Override
  public void executeStage(String stageName) throws Exception {
    // Every case hands the method its successor's name, so the chain order lives only in
    // followingStage and a method never names its own next step.
    switch (stageName) {
      case "setDatalakeOwner":
        setDatalakeOwner(getFollowingStageOf("setDatalakeOwner"));
        break;
      case CREATE_CLUSTER:
        createCluster(getFollowingStageOf(CREATE_CLUSTER));
        break;
      case WAIT_FOR_CLUSTER:
        waitForCluster(getFollowingStageOf(WAIT_FOR_CLUSTER));
        break;
      case "createSharedBucket":
        createSharedBucket(getFollowingStageOf("createSharedBucket"));
        break;
      case CREATE_SHARED_BUCKET_ACCOUNT:
        createSharedBucketAccount(getFollowingStageOf(CREATE_SHARED_BUCKET_ACCOUNT));
        break;
      case CREATE_SHARED_BUCKET_ACCOUNT_KEY:
        createSharedBucketAccountKey(getFollowingStageOf(CREATE_SHARED_BUCKET_ACCOUNT_KEY));
        break;
      case GRANT_SHARED_BUCKET_ACCESS:
        grantSharedBucketAccess(getFollowingStageOf(GRANT_SHARED_BUCKET_ACCESS));
        break;
      case CREATE_FIREWALL_RULE:
        createFirewallRule(getFollowingStageOf(CREATE_FIREWALL_RULE));
        break;
      case CREATE_CLIENT_FIREWALL_RULES:
        createClientFirewallRules(getFollowingStageOf(CREATE_CLIENT_FIREWALL_RULES));
        break;
      case "createSystemNamespace":
        createSystemNamespace(getFollowingStageOf("createSystemNamespace"));
        break;
      case "installAddonsIntoSystemNamespace":
        installAddonsIntoSystemNamespace(getFollowingStageOf("installAddonsIntoSystemNamespace"));
        break;
      case "createServicesNamespace":
        createServicesNamespace(getFollowingStageOf("createServicesNamespace"));
        break;
      case "grantAddonsAccessToServicesNamespace":
        grantAddonsAccessToServicesNamespace(getFollowingStageOf("grantAddonsAccessToServicesNamespace"));
        break;
      // Last stage, so no following stage is looked up or queued.
      case "setDatalakeAsRunning":
        setDatalakeAsRunning();
        break;
      default:
        // A name that is in neither the switch nor the chain fails here instead of being skipped
        // quietly.
        throw new IllegalArgumentException("Unknown stage name for " + this.getClass().getName() + ": " + stageName);
    }
  }

  protected void createCluster(String nextStep) throws Exception {
    // The name is derived once here and then recorded; later stages read the record, not the
    // derivation.
    String clusterName = GKENameFactory.clusterName(datalake);
    ClusterOperations.createCluster(getCredential(), (GKEConfiguration) datalake.getInfrastructureProviderConfiguration(), clusterName);
    // Recorded only after the create call returns, so a failed call leaves no entry behind.
    datalake.getCreatedResources().put(GKEResources.CLUSTER, clusterName);
    // Saved at once, so a later failure still leaves the cluster name in the record for the delete
    // chain to find.
    datalakeService.getDatabaseService().update(datalake);
    this.addNextStage(nextStep);
  }

  /**
   * Totals are per-node figures times the node count, e.g. 4 cores and 15 GB with 3 nodes give 12
   * cores and 45 GB.
   */
  protected void waitForCluster(String nextStep) throws Exception {
    GKEConfiguration configuration = (GKEConfiguration) datalake.getInfrastructureProviderConfiguration();
    // The cluster name comes from createdResources, so this stage must run after createCluster has
    // recorded it.
    ClusterOperations.waitForRunning(getCredential(), configuration, datalake.getCreatedResources().get(GKEResources.CLUSTER), 10, 30000);
    datalake.setTotalNumberOfCores(configuration.getNumberOfCoresPerNode() * configuration.getNodeCount());
    datalake.setTotalGbOfRam(configuration.getGbOfRamPerNode() * configuration.getNodeCount());
    // Persists the computed totals before the bucket stages begin.
    datalakeService.getDatabaseService().update(datalake);
    this.addNextStage(nextStep);
  }

  @Override
  protected void createSharedBucket(String nextStep) throws Exception {
    String bucketName = GKENameFactory.sharedBucketName(datalake);
    StorageOperations.createBucket(getCredential(), (GKEConfiguration) datalake.getInfrastructureProviderConfiguration(), bucketName);
    DatalakeSharedBucketInformation datalakeSharedBucketInformation = new DatalakeSharedBucketInformation();
    datalakeSharedBucketInformation.setBucketUri("gs://" + bucketName);
    // Recorded so that grantSharedBucketAccess can read the bucket name back.
    datalake.getCreatedResources().put(GKEResources.SHARED_BUCKET, bucketName);
    datalake.setDatalakeSharedBucketInformation(datalakeSharedBucketInformation);
    datalakeService.getDatabaseService().update(datalake);
    this.addNextStage(nextStep);
  }

  protected void createSharedBucketAccount(String nextStep) throws Exception {
    String accountId = GKENameFactory.sharedBucketAccount(datalake);
    AccountOperations.createServiceAccount(getCredential(), accountId, "Shared bucket account for datalake " + datalake.getName());
    // The account id is recorded and saved here because the key and grant stages both read it from
    // createdResources.
    datalake.getCreatedResources().put(GKEResources.SHARED_ACCOUNT, accountId);
    datalakeService.getDatabaseService().update(datalake);
    this.addNextStage(nextStep);
  }

  /**
   * The key of the account is stored through the vault service under the datalake name only.
   */
  protected void createSharedBucketAccountKey(String nextStep) throws Exception {
    // Needs the SHARED_ACCOUNT entry written by createSharedBucketAccount; nothing is added to
    // createdResources because the key goes to the vault instead.
    GKEJSONCredentials accountCredential = AccountOperations.createServiceAccountKey(getCredential(),
        datalake.getCreatedResources().get(GKEResources.SHARED_ACCOUNT));
    datalakeService.getVaultService().writeDatalakeSharedBucketCredential(datalake.getName(), accountCredential);
    this.addNextStage(nextStep);
  }

  protected void grantSharedBucketAccess(String nextStep) throws Exception {
    // Both names are read from createdResources, so the bucket and account stages must already
    // have run and been recorded.
    StorageOperations.grantServiceAccountAccess(getCredential(), datalake.getCreatedResources().get(GKEResources.SHARED_BUCKET),
        datalake.getCreatedResources().get(GKEResources.SHARED_ACCOUNT));
    this.addNextStage(nextStep);
  }

  /**
   * The internal rule lets the platform's own IPs reach the cluster on every protocol.
   */
  protected void createFirewallRule(String nextStep) throws Exception {
    String firewallName = GKENameFactory.internalDatalakeFirewallRuleName(datalake);
    // The rule is built here rather than supplied by the user; only its description, protocol and
    // IPs are set before creation.
    FirewallRule firewallRule = new FirewallRule();
    firewallRule.setDescription("Acme access for datalake " + datalake.getName());
    firewallRule.setProtocol("all");
    firewallRule.setIps(String.join(",", options.getIpsForFirewall()));
    FirewallOperations.createFirewallRule(getCredential(), firewallRule, firewallName);
    // Stored under BDL_FIREWALL_RULE, the exact key the delete chain looks for when it removes the
    // internal rule.
    datalake.getCreatedResources().put(GKEResources.BDL_FIREWALL_RULE, firewallName);
    datalakeService.getDatabaseService().update(datalake);
    this.addNextStage(nextStep);
  }

  /**
   * Applies the user-supplied rules in array order; each is recorded as soon as it exists.
   */
  protected void createClientFirewallRules(String nextStep) throws Exception {
    // With no rule list, or an empty one, the stage adds nothing and goes straight on.
    if (datalake.getFirewallRules() != null) {
      // The credential is fetched once and reused for every rule in the loop.
      Credential credential = getCredential();
      for (FirewallRule firewallRule : datalake.getFirewallRules()) {
        String firewallName = GKENameFactory.datalakeFirewallRuleName(datalake, firewallRule);
        FirewallOperations.createFirewallRule(credential, firewallRule, firewallName);
        // The delete chain finds client rules by keys that start with GKEResources.FIREWALL_RULE
        // and a dash, so a rule is only removed later if its key keeps that form.
        datalake.getCreatedResources().put(GKEResources.generateFirewallRuleKey(firewallRule), firewallName);
        // Saving inside the loop means that if a later rule fails, the rules already made stay
        // recorded for the delete chain.
        datalakeService.getDatabaseService().update(datalake);
      }
    }
    // Reached whether or not any client rules were given.
    this.addNextStage(nextStep);
  }
}
