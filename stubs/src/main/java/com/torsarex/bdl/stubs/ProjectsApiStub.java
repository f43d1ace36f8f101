/*
 * Holds projects per datalake name in memory. create stamps the datalake name and appends the
 * project, get throws 404 when no name matches, and an unknown datalake reads as an empty list.
 */
package com.torsarex.bdl.stubs;

import com.torsarex.bdl.projects.common.api.ProjectsInternalApi;
import com.torsarex.bdl.projects.common.model.Project;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the projects service (projects-api): the projects of each datalake kept in memory,
 * created through the project's ProjectsInternalApi.
 */
@RestController
public class ProjectsApiStub implements ProjectsInternalApi {

  private final Map<String, List<Project>> projectsByDatalake = new ConcurrentHashMap<>();

  @Override
  public Project get(String datalakeName, String projectName) {
    return getForDatalake(datalakeName).stream().filter(project -> projectName.equals(project.getName())).findFirst()
        .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Project " + projectName + " not found."));
  }

  @Override
  public List<Project> getForDatalake(String datalakeName) {
    return projectsByDatalake.getOrDefault(datalakeName, new CopyOnWriteArrayList<>());
  }

  /**
   * The stand-in keeps no project buckets.
   */
  @Override
  public List<String> getBucketsForUser(Integer userId) {
    return new CopyOnWriteArrayList<>();
  }

  @Override
  public Project create(Project project, String datalakeName) {
    project.setDatalakeName(datalakeName);
    projectsByDatalake.computeIfAbsent(datalakeName, name -> new CopyOnWriteArrayList<>()).add(project);
    return project;
  }
}
