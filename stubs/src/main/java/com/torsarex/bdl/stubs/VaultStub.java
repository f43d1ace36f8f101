/*
 * Keeps secrets in memory, keyed by the full request path, and checks X-Vault-Token against
 * stubs.vaultToken before each operation.
 */
package com.torsarex.bdl.stubs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for Vault: the KV (version 1) secrets engine over HTTP at /v1/secret/..., with write,
 * read and delete of a secret kept in memory, and the lookup of the token itself. Every request must
 * carry the token of stubs.vaultToken in X-Vault-Token.
 */
@RestController
@RequestMapping("/v1")
public class VaultStub {

  private final Map<String, Map<String, Object>> secrets = new ConcurrentHashMap<>();
  private final StubsSettings settings;

  @Autowired
  public VaultStub(StubsSettings settings) {
    this.settings = settings;
  }

  @RequestMapping(value = "/secret/**", method = {RequestMethod.PUT, RequestMethod.POST})
  public ResponseEntity<Object> write(HttpServletRequest request, @RequestHeader(name = "X-Vault-Token", required = false) String token,
                                      @RequestBody Map<String, Object> data) {
    if (!settings.getVaultToken().equals(token)) {
      return permissionDenied();
    }
    secrets.put(request.getRequestURI(), data);
    return ResponseEntity.noContent().build();
  }

  @GetMapping("/secret/**")
  public ResponseEntity<Object> read(HttpServletRequest request, @RequestHeader(name = "X-Vault-Token", required = false) String token) {
    if (!settings.getVaultToken().equals(token)) {
      return permissionDenied();
    }
    Map<String, Object> data = secrets.get(request.getRequestURI());
    if (data == null) {
      return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.singletonMap("errors", Collections.emptyList()));
    }
    Map<String, Object> response = new HashMap<>();
    response.put("data", data);
    // Real Vault's KV version 1 reads report a nonzero default lease_duration as a refresh hint,
    // while this stub always reports 0.
    response.put("lease_duration", 0);
    response.put("renewable", false);
    return ResponseEntity.ok(response);
  }

  @DeleteMapping("/secret/**")
  public ResponseEntity<Object> delete(HttpServletRequest request, @RequestHeader(name = "X-Vault-Token", required = false) String token) {
    if (!settings.getVaultToken().equals(token)) {
      return permissionDenied();
    }
    secrets.remove(request.getRequestURI());
    return ResponseEntity.noContent().build();
  }

  /**
   * The token never expires.
   */
  @GetMapping("/auth/token/lookup-self")
  public ResponseEntity<Object> lookupSelf(@RequestHeader(name = "X-Vault-Token", required = false) String token) {
    if (!settings.getVaultToken().equals(token)) {
      return permissionDenied();
    }
    // Real Vault's lookup-self also returns fields such as policies and accessor, while this stub
    // returns only id, ttl and renewable.
    return ResponseEntity.ok(Collections.singletonMap("data", Map.of("id", token, "ttl", 0, "renewable", false)));
  }

  private ResponseEntity<Object> permissionDenied() {
    return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Collections.singletonMap("errors", Collections.singletonList("permission denied")));
  }
}
