/*
 * A Feign proxy that calls the jobs internal API on the service named jobs-api.
 */
package com.torsarex.bdl.jobs.common.client;

import com.torsarex.bdl.jobs.common.api.JobsInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "jobs-api")
public interface JobsInternalApiClient extends JobsInternalApi {

}
