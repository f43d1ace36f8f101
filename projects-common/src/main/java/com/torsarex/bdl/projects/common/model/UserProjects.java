/*
 * Groups a user's projects into managed and accessible maps, whose string keys hold lists of
 * projects grouped by datalake, as the model description states.
 */
package com.torsarex.bdl.projects.common.model;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Map;

@ApiModel(description = "Collection of projects, to which a user has different type of access, grouped by datalake.")
public class UserProjects {

    private Integer userId;

    private Map<String, List<Project>> managedProjects;

    private Map<String, List<Project>> accesibleProjects;

    /**
     * The only constructor sets just the user id. Both maps stay null until their setters are
     * called, so readers must handle null.
     */
    public UserProjects(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Map<String, List<Project>> getAccesibleProjects() {
        return accesibleProjects;
    }

    public void setAccesibleProjects(Map<String, List<Project>> accesibleProjects) {
        this.accesibleProjects = accesibleProjects;
    }

    public Map<String, List<Project>> getManagedProjects() {
        return managedProjects;
    }

    public void setManagedProjects(Map<String, List<Project>> managedProjects) {
        this.managedProjects = managedProjects;
    }
}
