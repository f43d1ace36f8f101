/*
 * Declares the internal REST contract for projects under one base path: fetch one project, fetch
 * all of a datalake's projects, list bucket strings for a user, and create a project in a
 * datalake. The same annotations serve both a server implementation and a Feign client.
 */
package com.torsarex.bdl.projects.common.api;

import com.torsarex.bdl.projects.common.model.Project;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(value = ProjectsInternalApi.internalApiPath)
public interface ProjectsInternalApi {
    String internalApiPath = "/internal-api/v1/projects";

    @GetMapping(value = "/{datalakeName}/{projectName}")
    @ResponseBody
    Project get(@PathVariable String datalakeName, @PathVariable String projectName);

    @GetMapping(value = "/projectsForDatalake/{datalakeName}")
    @ResponseBody
    List<Project> getForDatalake(@PathVariable String datalakeName);

    @GetMapping(value = "/buckets/{userId}")
    @ResponseBody
    List<String> getBucketsForUser(@PathVariable Integer userId);

    /**
     * The request body carries the project, while the target datalake comes from the path.
     */
    @PostMapping(value = "/{datalakeName}")
    @ResponseBody
    Project create(@RequestBody Project project, @PathVariable String datalakeName) throws Exception;
}
