/*
 * Builds a kubeconfig for a cluster the datalake points at, and wires this provider's create,
 * delete and change handlers in the constructor. getKubeConfig reads the endpoint from the
 * datalake's configuration, fills one user from whichever credential type is supplied, and joins
 * them under a single context that is also made current. The three firewall methods take no action
 * beyond throwing, so no firewall state exists for this provider.
 */
package com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.provisioner;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration.ExistingClusterConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials.ExistingClusterBasicAuthCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials.ExistingClusterCertificateCredentials;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.FirewallRule;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterChangeHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterCreateHandler;
import com.torsarex.bdl.datalakes.core.backends.providers.ExistingCluster.handler.ExistingClusterDeleteHandler;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;
import com.torsarex.bdl.kubernetes.common.client.config.Cluster;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ClusterInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.Context;
import com.torsarex.bdl.kubernetes.common.client.config.ContextBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.ContextInfoBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfig;
import com.torsarex.bdl.kubernetes.common.client.config.KubeConfigBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.User;
import com.torsarex.bdl.kubernetes.common.client.config.UserBuilder;
import com.torsarex.bdl.kubernetes.common.client.config.UserInfoBuilder;

import java.util.Collections;

/**
 * Provisioner for a cluster that already exists. The kube config is made from the cluster endpoint
 * and the credential; all firewall operations are rejected here.
 */
public class ExistingClusterProvisioner extends InfrastructureProviderDatalakeProvisioner {

  /**
   * The superclass constructor runs first, then the three inherited handler fields are set; each
   * handler is given this provisioner before its constructor has returned.
   */
  public ExistingClusterProvisioner(Datalake datalake, DatalakeService datalakeService, InfrastructureProviderDatalakeProvisionerOptions options) {
    super(datalake, datalakeService, options);
    // The handlers receive this provisioner and the same datalake, service and options.
    this.createHandler = new ExistingClusterCreateHandler(datalake, datalakeService, this, options);
    this.deleteHandler = new ExistingClusterDeleteHandler(datalake, datalakeService, this, options);
    this.changeHandler = new ExistingClusterChangeHandler(datalake, datalakeService, this, options);
  }

  @Override
  public KubeConfig getKubeConfig(Credential credential) throws Exception {
    // The cast assumes the datalake carries an ExistingClusterConfiguration; any other
    // configuration type fails here with ClassCastException.
    ExistingClusterConfiguration configuration = (ExistingClusterConfiguration) datalake.getInfrastructureProviderConfiguration();
    // Basic credentials give a username and password; certificate credentials give the client
    // certificate and key, both base64 text as in a kubeconfig.
    UserInfoBuilder userInfoBuilder = new UserInfoBuilder();
    // Any credentials object that is not basic auth takes the else branch and is cast to
    // certificate credentials, so a third type throws ClassCastException and a null one throws
    // NullPointerException at the first getter.
    if (credential.getCredentials() instanceof ExistingClusterBasicAuthCredentials) {
      ExistingClusterBasicAuthCredentials basicAuthCredentials = (ExistingClusterBasicAuthCredentials) credential.getCredentials();
      userInfoBuilder.withUsername(basicAuthCredentials.getUsername()).withPassword(basicAuthCredentials.getPassword());
    } else {
      ExistingClusterCertificateCredentials certificateCredentials = (ExistingClusterCertificateCredentials) credential.getCredentials();
      userInfoBuilder.withClientCertificateData(certificateCredentials.getClientCertificateData())
          .withClientKeyData(certificateCredentials.getClientKeyData());
    }

    // The cluster entry is named after the datalake and its server is the configured endpoint,
    // copied as given.
    Cluster cluster = new ClusterBuilder().withName(datalake.getName())
        .withClusterInfo(new ClusterInfoBuilder().withServer(configuration.getClusterEndpoint()).build()).build();
    // The user is always named "admin", whatever username a basic credential holds; that name only
    // links the user to the context.
    User user = new UserBuilder().withName("admin").withUserInfo(userInfoBuilder.build()).build();
    // As for EKS and GKE, the context is named after the cluster and the user joined by a space.
    String contextName = cluster.getName() + " " + user.getName();
    // The context refers to the cluster and user by their names, so those names must match the
    // entries built above; for a datalake named "sales" the context is "sales admin".
    Context context = new ContextBuilder().withName(contextName)
        .withContextInfo(new ContextInfoBuilder().withCluster(cluster.getName()).withUser(user.getName()).build()).build();
    // Each list holds exactly one entry and the current context is set to that single context, so
    // a client reading this config needs no context selection.
    return new KubeConfigBuilder().withApiVersion("v1").withKind("Config").withClusters(Collections.singletonList(cluster))
        .withContexts(Collections.singletonList(context)).withCurrentContext(contextName)
        .withUsers(Collections.singletonList(user)).build();
  }

  @Override
  public void createFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    // These firewall methods always throw a plain Exception, unlike the EKS update, which throws
    // ValidationException.
    throw new Exception("Cannot create firewall rule for existing cluster");
  }

  @Override
  public void updateFirewallRule(Credential credential, FirewallRule newFirewallRule, FirewallRule oldFirewallRule) throws Exception {
    throw new Exception("Cannot update firewall rule for existing cluster");
  }

  @Override
  public void deleteFirewallRule(Credential credential, FirewallRule firewallRule) throws Exception {
    // Each of the three messages names its own operation, so a caller can tell which firewall call
    // was rejected.
    throw new Exception("Cannot delete firewall rule for existing cluster");
  }

}
