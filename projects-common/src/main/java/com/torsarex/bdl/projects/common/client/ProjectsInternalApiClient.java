/*
 * Feign client that calls the projects-api service through the inherited internal API mappings.
 */
package com.torsarex.bdl.projects.common.client;

import com.torsarex.bdl.projects.common.api.ProjectsInternalApi;

import org.springframework.cloud.openfeign.FeignClient;

@FeignClient(name = "projects-api")
public interface ProjectsInternalApiClient extends ProjectsInternalApi {
}
