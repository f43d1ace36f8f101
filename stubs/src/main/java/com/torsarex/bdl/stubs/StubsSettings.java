package com.torsarex.bdl.stubs;

import com.torsarex.bdl.security.common.model.InternalUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in settings (stubs.* in stubs.yml): the users as API key to user id, which of them are
 * admins, and the vault token.
 */
@Component
@ConfigurationProperties(prefix = "stubs")
public class StubsSettings {

  private Map<String, Integer> apiKeys = new HashMap<>();
  private List<Integer> admins = new ArrayList<>();
  private String vaultToken;

  /**
   * The user whose API key the Authorization header carries, or null for an unknown key.
   */
  public InternalUser userForApiKey(String apiKey) {
    Integer userId = apiKeys.get(apiKey);
    return userId != null ? new InternalUser(userId) : null;
  }

  public Map<String, Integer> getApiKeys() {
    return apiKeys;
  }

  public void setApiKeys(Map<String, Integer> apiKeys) {
    this.apiKeys = apiKeys;
  }

  public List<Integer> getAdmins() {
    return admins;
  }

  public void setAdmins(List<Integer> admins) {
    this.admins = admins;
  }

  public String getVaultToken() {
    return vaultToken;
  }

  public void setVaultToken(String vaultToken) {
    this.vaultToken = vaultToken;
  }
}
