/*
 * Declares the internal HTTP contract for permission lookups and changes, with every path relative
 * to one base path. Spring MVC mapping annotations on the interface can serve a server-side
 * controller and the Feign client that extends it. GET endpoints take a numeric user id in the
 * path and return lists of strings. POST check endpoints take the user as a raw request-body
 * string and return an InternalUser. The remaining endpoints set a datalake owner or delete
 * permissions.
 */
package com.torsarex.bdl.permissions.common.api;

import com.torsarex.bdl.security.common.model.InternalUser;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping(value = PermissionsInternalApi.internalApiPath)
public interface PermissionsInternalApi {

    /**
     * Interface fields are implicitly public static final, so the class-level mapping can use this
     * constant as a compile-time value.
     */
    String internalApiPath = "/internal-api/v1/permissions";

    @GetMapping(value = "/ownedDatalakes/{userId}")
    List<String> getOwnedDatalakes(@PathVariable Integer userId);

    @GetMapping(value = "/managedDatalakes/{userId}")
    List<String> getManagedDatalakes(@PathVariable Integer userId);

    @GetMapping(value = "/sharedBucketAccesibleDatalakes/{userId}")
    List<String> getSharedBucketAccesibleDatalakes(@PathVariable Integer userId);

    @GetMapping(value = "/managedProjects/{userId}")
    List<String> getManagedProjects(@PathVariable Integer userId);

    @GetMapping(value = "/accesibleProjects/{userId}")
    List<String> getAccesibleProjects(@PathVariable Integer userId);

    /**
     * The user travels as the plain request body rather than as a path variable, so callers send
     * it as a single string.
     */
    @PostMapping(value = "/{datalakeName}/datalakeAdmin")
    InternalUser userHasDatalakeAdmin(@PathVariable String datalakeName, @RequestBody String user);

    @PostMapping(value = "/{datalakeName}/{projectName}/projectAdmin")
    InternalUser userHasProjectAdmin(@PathVariable String datalakeName, @PathVariable("projectName") String projectName, @RequestBody String user);

    @PostMapping(value = "/{datalakeName}/{projectName}/projectAccess")
    InternalUser userHasProjectAccess(@PathVariable String datalakeName, @PathVariable("projectName") String projectName, @RequestBody String user);

    @PostMapping(value = "/{datalakeName}/datalakeSharedBucketAccess")
    InternalUser userHasDatalakeSharedBucketAccess(@PathVariable String datalakeName, @RequestBody String user);

    @PostMapping(value = "/adminAccess")
    InternalUser userHasAdminAccess(@RequestBody String user);

    @PostMapping(value = "/authorizeUser")
    InternalUser authorizeUser(@RequestBody String user);

    /**
     * Both path variables come before the fixed setAsOwner segment, for example
     * /sales/7/setAsOwner.
     */
    @PostMapping(value = "/{datalakeName}/{userId}/setAsOwner")
    void setDatalakeOwner(@PathVariable("datalakeName") String datalakeName, @PathVariable("userId") Integer userId) throws Exception;

    /**
     * This route has one segment and the project delete below has two, so the two DELETE routes
     * cannot match the same path.
     */
    @DeleteMapping(value = "/{datalakeName}")
    void deleteAllPermissionsForDatalake(@PathVariable("datalakeName") String datalakeName) throws Exception;

    @DeleteMapping(value = "/{datalakeName}/{projectName}")
    void deleteAllPermissionsForProject(@PathVariable("datalakeName") String datalakeName, @PathVariable("projectName") String projectName);
}
