/*
 * Keeps datalake and project permissions in two in-memory maps keyed by generateDbName. The two
 * POST handlers and setDatalakeOwner fill the maps, and the userHas checks look up the user for an
 * API key through StubsSettings, returning that user or null. userHasDatalakeAdmin looks up the
 * key that generateDbName gives for the user id and datalake name alone, and the project checks
 * reuse it. getManagedProjects and getAccesibleProjects always return an empty list.
 */
package com.torsarex.bdl.stubs;

import com.torsarex.bdl.permissions.common.api.PermissionsInternalApi;
import com.torsarex.bdl.permissions.common.model.DatalakePermission;
import com.torsarex.bdl.permissions.common.model.ProjectPermission;
import com.torsarex.bdl.security.common.model.InternalUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the permissions service (permissions-api): datalake permissions (owner or manager)
 * kept in memory, stored by a POST of a DatalakePermission or by setDatalakeOwner. The user of a
 * request is the one whose API key it carries (stubs.apiKeys); stubs.admins have admin access. A
 * user without the permission gets no user back. Project permissions (ProjectManager or
 * ProjectAccess), stored by a POST of a ProjectPermission on /projectPermissions, give access to the
 * shared bucket of their datalake.
 */
@RestController
public class PermissionsApiStub implements PermissionsInternalApi {

  private final Map<String, DatalakePermission> permissions = new ConcurrentHashMap<>();
  private final Map<String, ProjectPermission> projectPermissions = new ConcurrentHashMap<>();
  private final StubsSettings settings;

  @Autowired
  public PermissionsApiStub(StubsSettings settings) {
    this.settings = settings;
  }

  @PostMapping
  public DatalakePermission store(@RequestBody DatalakePermission permission) {
    permissions.put(permission.generateDbName(), permission);
    return permission;
  }

  @PostMapping(value = "/projectPermissions")
  public ProjectPermission storeProjectPermission(@RequestBody ProjectPermission permission) {
    projectPermissions.put(permission.generateDbName(), permission);
    return permission;
  }

  @Override
  public List<String> getOwnedDatalakes(Integer userId) {
    return datalakesWithRole(userId, DatalakePermission.DATALAKE_USER_ROLE_OWNER);
  }

  @Override
  public List<String> getManagedDatalakes(Integer userId) {
    return datalakesWithRole(userId, DatalakePermission.DATALAKE_USER_ROLE_MANAGER);
  }

  @Override
  public List<String> getSharedBucketAccesibleDatalakes(Integer userId) {
    return projectPermissions.values().stream().filter(permission -> userId.equals(permission.getUserId()))
        .map(ProjectPermission::getDatalakeName).distinct().collect(Collectors.toList());
  }

  @Override
  public List<String> getManagedProjects(Integer userId) {
    return new ArrayList<>();
  }

  @Override
  public List<String> getAccesibleProjects(Integer userId) {
    return new ArrayList<>();
  }

  @Override
  public InternalUser userHasDatalakeAdmin(String datalakeName, String user) {
    InternalUser internalUser = settings.userForApiKey(user);
    return internalUser != null && permissions.containsKey(dbName(internalUser.getUserId(), datalakeName)) ? internalUser : null;
  }

  @Override
  public InternalUser userHasProjectAdmin(String datalakeName, String projectName, String user) {
    return userHasDatalakeAdmin(datalakeName, user);
  }

  @Override
  public InternalUser userHasProjectAccess(String datalakeName, String projectName, String user) {
    return userHasDatalakeAdmin(datalakeName, user);
  }

  @Override
  public InternalUser userHasDatalakeSharedBucketAccess(String datalakeName, String user) {
    InternalUser internalUser = settings.userForApiKey(user);
    return userHasDatalakeAdmin(datalakeName, user) != null
        || internalUser != null && getSharedBucketAccesibleDatalakes(internalUser.getUserId()).contains(datalakeName)
        ? internalUser : null;
  }

  @Override
  public InternalUser userHasAdminAccess(String user) {
    InternalUser internalUser = settings.userForApiKey(user);
    return internalUser != null && settings.getAdmins().contains(internalUser.getUserId()) ? internalUser : null;
  }

  @Override
  public InternalUser authorizeUser(String user) {
    return settings.userForApiKey(user);
  }

  @Override
  public void setDatalakeOwner(String datalakeName, Integer userId) {
    DatalakePermission permission = new DatalakePermission();
    permission.setDatalakeName(datalakeName);
    permission.setUserId(userId);
    permission.setUserRole(DatalakePermission.DATALAKE_USER_ROLE_OWNER);
    store(permission);
  }

  @Override
  public void deleteAllPermissionsForDatalake(String datalakeName) {
    permissions.values().removeIf(permission -> datalakeName.equals(permission.getDatalakeName()));
    projectPermissions.values().removeIf(permission -> datalakeName.equals(permission.getDatalakeName()));
  }

  @Override
  public void deleteAllPermissionsForProject(String datalakeName, String projectName) {
    projectPermissions.values().removeIf(permission -> datalakeName.equals(permission.getDatalakeName())
        && projectName.equals(permission.getProjectName()));
  }

  private List<String> datalakesWithRole(Integer userId, String userRole) {
    return permissions.values().stream()
        .filter(permission -> userId.equals(permission.getUserId()) && userRole.equals(permission.getUserRole()))
        .map(DatalakePermission::getDatalakeName).collect(Collectors.toList());
  }

  private String dbName(Integer userId, String datalakeName) {
    DatalakePermission permission = new DatalakePermission();
    permission.setUserId(userId);
    permission.setDatalakeName(datalakeName);
    return permission.generateDbName();
  }
}
