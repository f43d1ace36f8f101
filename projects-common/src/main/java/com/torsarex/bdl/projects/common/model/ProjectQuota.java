/*
 * Quota a project reserves from its datalake: a core count and a RAM size in gigabytes.
 */
package com.torsarex.bdl.projects.common.model;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

@ApiModel(description = "Quota allocated to the project from the datalake's resources.")
public class ProjectQuota {

    @NotNull
    @PositiveOrZero
    private Integer maxNumberOfCores;

    @NotNull
    @PositiveOrZero
    private Double maxGbOfRam;

    public Integer getMaxNumberOfCores() {
        return maxNumberOfCores;
    }

    public void setMaxNumberOfCores(Integer maxNumberOfCores) {
        this.maxNumberOfCores = maxNumberOfCores;
    }

    public Double getMaxGbOfRam() {
        return maxGbOfRam;
    }

    public void setMaxGbOfRam(Double maxGbOfRam) {
        this.maxGbOfRam = maxGbOfRam;
    }
}
