package com.torsarex.bdl.datalakes.core.service;

import com.torsarex.bdl.datalakes.common.backends.credentials.InfrastructureProviderCredentials;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.vault.core.VaultOperations;
import org.springframework.vault.support.VaultResponseSupport;

/**
 * Keeps the credential of each datalake's shared bucket in the vault, under the datalake's name.
 * The credential is stored as JSON with its credentialsType, so it is read back as the same kind.
 */
@Service
public class VaultService {

  private static final String sharedBucketCredentialPath = "secret/datalakes/sharedBucketCredentials/";

  private final VaultOperations vaultOperations;

  @Autowired
  public VaultService(VaultOperations vaultOperations) {
    this.vaultOperations = vaultOperations;
  }

  public void writeDatalakeSharedBucketCredential(String datalakeName, InfrastructureProviderCredentials credentials) {
    vaultOperations.write(sharedBucketCredentialPath + datalakeName, credentials);
  }

  /**
   * Returns null when no credential is stored for the datalake.
   */
  public InfrastructureProviderCredentials readDatalakeSharedBucketCredential(String datalakeName) {
    VaultResponseSupport<InfrastructureProviderCredentials> response =
        vaultOperations.read(sharedBucketCredentialPath + datalakeName, InfrastructureProviderCredentials.class);
    return response != null ? response.getData() : null;
  }

  public void deleteDatalakeSharedBucketCredential(String datalakeName) {
    vaultOperations.delete(sharedBucketCredentialPath + datalakeName);
  }
}
