/*
 * Declares the internal REST contract for reading and creating applications under a versioned
 * path, with routes nested from datalake to project to application. The same interface is extended
 * by the Feign client in this module, so callers and routes share one definition.
 */
package com.torsarex.bdl.applications.common.api;

import com.torsarex.bdl.applications.common.model.Application;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(ApplicationsInternalApi.internalApiPath)
public interface ApplicationsInternalApi {
    String internalApiPath = "/internal-api/v1/applications";

    @GetMapping("/{datalakeName}/{projectName}/{applicationName}")
    @ResponseBody
    Application get(@PathVariable String datalakeName, @PathVariable String projectName, @PathVariable String applicationName) throws Exception;

    @GetMapping("/{datalakeName}/{projectName}")
    @ResponseBody
    List<Application> getAllForProject(@PathVariable String datalakeName, @PathVariable String projectName) throws Exception;

    @GetMapping("/{datalakeName}")
    @ResponseBody
    List<Application> getAllForDatalake(@PathVariable String datalakeName) throws Exception;


    /**
     * The datalake and project come from the path; the body supplies only the application itself.
     */
    @PostMapping("/{datalakeName}/{projectName}")
    @ResponseBody
    Application create(@RequestBody Application application, @PathVariable String datalakeName, @PathVariable String projectName) throws Exception;

}
