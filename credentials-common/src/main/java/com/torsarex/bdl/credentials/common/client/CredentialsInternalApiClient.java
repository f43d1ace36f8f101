/*
 * Feign client for the "credentials-api" service, taking its remote operations from
 * CredentialsInternalApi.
 */
package com.torsarex.bdl.credentials.common.client;

import com.torsarex.bdl.credentials.common.api.CredentialsInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "credentials-api")
public interface CredentialsInternalApiClient extends CredentialsInternalApi {
}
