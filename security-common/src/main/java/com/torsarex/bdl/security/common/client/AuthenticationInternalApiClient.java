/*
 * A Feign client that calls authentication-service by inheriting the interface's request mappings,
 * with no extra methods.
 */
package com.torsarex.bdl.security.common.client;

import com.torsarex.bdl.security.common.api.AuthenticationInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name="authentication-service")
public interface AuthenticationInternalApiClient extends AuthenticationInternalApi {

}
