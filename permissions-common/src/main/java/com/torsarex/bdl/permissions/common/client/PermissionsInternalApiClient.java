/*
 * Declares a Feign client for the service registered as permissions-api, taking every endpoint
 * from the inherited interface.
 */
package com.torsarex.bdl.permissions.common.client;

import com.torsarex.bdl.permissions.common.api.PermissionsInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "permissions-api")
public interface PermissionsInternalApiClient extends PermissionsInternalApi {

}
