/*
 * Feign client for the datalakes-api service; its HTTP calls come from the methods declared in
 * DatalakesInternalApi.
 */
package com.torsarex.bdl.datalakes.common.client;

import com.torsarex.bdl.datalakes.common.api.DatalakesInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "datalakes-api")
public interface DatalakesInternalApiClient extends DatalakesInternalApi {
}
