/*
 * Bundles the clients of the permissions, credentials, projects and jobs services with the
 * database, Kafka and vault services, so the handlers and provisioners reach them all through one
 * object. It only stores and returns what Spring injects, and each getter returns the same shared
 * instance.
 */
package com.torsarex.bdl.datalakes.core.service;

import com.torsarex.bdl.credentials.common.client.CredentialsInternalApiClient;
import com.torsarex.bdl.jobs.common.client.JobsInternalApiClient;
import com.torsarex.bdl.permissions.common.client.PermissionsInternalApiClient;
import com.torsarex.bdl.projects.common.client.ProjectsInternalApiClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What the controllers and the stage handlers share: the clients of the sibling services, the
 * database, the stage messages and the vault.
 */
@Service
public class DatalakeService {

  private final PermissionsInternalApiClient permissionsInternalApiClient;
  private final CredentialsInternalApiClient credentialsInternalApiClient;
  private final ProjectsInternalApiClient projectsInternalApiClient;
  private final JobsInternalApiClient jobsInternalApiClient;
  private final DatabaseService databaseService;
  private final KafkaService kafkaService;
  private final VaultService vaultService;

  @Autowired
  public DatalakeService(PermissionsInternalApiClient permissionsInternalApiClient,
                         CredentialsInternalApiClient credentialsInternalApiClient,
                         ProjectsInternalApiClient projectsInternalApiClient, JobsInternalApiClient jobsInternalApiClient,
                         DatabaseService databaseService, KafkaService kafkaService, VaultService vaultService) {
    this.permissionsInternalApiClient = permissionsInternalApiClient;
    this.credentialsInternalApiClient = credentialsInternalApiClient;
    this.projectsInternalApiClient = projectsInternalApiClient;
    this.jobsInternalApiClient = jobsInternalApiClient;
    this.databaseService = databaseService;
    this.kafkaService = kafkaService;
    this.vaultService = vaultService;
  }

  public PermissionsInternalApiClient getPermissionsInternalApiClient() {
    return permissionsInternalApiClient;
  }

  public CredentialsInternalApiClient getCredentialsInternalApiClient() {
    return credentialsInternalApiClient;
  }

  public ProjectsInternalApiClient getProjectsInternalApiClient() {
    return projectsInternalApiClient;
  }

  /**
   * The delete handler's first stage uses this client to drop a datalake's project onboarding jobs
   * by name.
   */
  public JobsInternalApiClient getJobsInternalApiClient() {
    return jobsInternalApiClient;
  }

  /**
   * Handlers end their operations through this service: the create and change handlers update the
   * record, and the delete handler removes it.
   */
  public DatabaseService getDatabaseService() {
    return databaseService;
  }

  public KafkaService getKafkaService() {
    return kafkaService;
  }

  public VaultService getVaultService() {
    return vaultService;
  }
}
