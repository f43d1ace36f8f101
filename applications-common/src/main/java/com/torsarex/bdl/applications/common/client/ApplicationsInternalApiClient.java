/*
 * Feign client that calls the service registered as applications-api over the inherited internal
 * routes.
 */
package com.torsarex.bdl.applications.common.client;

import com.torsarex.bdl.applications.common.api.ApplicationsInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "applications-api")
public interface ApplicationsInternalApiClient extends ApplicationsInternalApi {
}
