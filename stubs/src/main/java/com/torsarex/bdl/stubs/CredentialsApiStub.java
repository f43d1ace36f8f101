package com.torsarex.bdl.stubs;

import com.torsarex.bdl.credentials.common.api.CredentialsInternalApi;
import com.torsarex.bdl.credentials.common.model.Credential;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the credentials service (credentials-api): credentials kept in memory, stored by a
 * POST of a Credential and read through the project's CredentialsInternalApi.
 */
@RestController
public class CredentialsApiStub implements CredentialsInternalApi {

  private final Map<String, Credential> credentials = new ConcurrentHashMap<>();

  @PostMapping
  public Credential store(@RequestBody Credential credential) {
    credential.setDbName(Credential.generateDbName(credential.getUserOwnerId(), credential.getName()));
    credentials.put(credential.getDbName(), credential);
    return credential;
  }

  @Override
  public Credential get(Integer userOwnerId, String credentialName) {
    Credential credential = credentials.get(Credential.generateDbName(userOwnerId, credentialName));
    if (credential == null) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Credential " + credentialName + " not found.");
    }
    return credential;
  }
}
