/*
 * Holds the settings for a cluster on Google Kubernetes Engine: zone, node count, cores per node
 * and RAM per node. Jackson builds it when infrastructureProvider is GKEConfiguration. Bean
 * Validation constraints on the fields reject missing or out-of-range values, and the Swagger
 * annotations only describe the zone choices in the API documentation.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration;

import com.torsarex.bdl.datalakes.common.backends.configuration.InfrastructureProviderConfiguration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Positive;

@ApiModel(description = "Configuration for an environment inside Google Cloud, using GKE.")
@SuppressWarnings("unused")
public class GKEConfiguration extends InfrastructureProviderConfiguration {

    @NotNull
    @Pattern(regexp = "^asia-east1-a|asia-east1-b|asia-east1-c|asia-east2-a|asia-east2-b|asia-east2-c|" +
            "asia-northeast1-a|asia-northeast1-b|asia-northeast1-c|asia-south1-a|asia-south1-b|asia-south1-c|" +
            "asia-southeast1-a|asia-southeast1-c|australia-southeast1-a|australia-southeast1-b|australia-southeast1-c|" +
            "europe-north1-a|europe-north1-b|europe-north1-c|europe-west1-b|europe-west1-c|europe-west1-d|" +
            "europe-west2-a|europe-west2-b|europe-west2-c|europe-west3-a|europe-west3-b|europe-west3-c|" +
            "europe-west4-a|europe-west4-b|europe-west4-c|" +
            "northamerica-northeast1-a|northamerica-northeast1-b|northamerica-northeast1-c|" +
            "southamerica-east1-a|southamerica-east1-b|southamerica-east1-c|" +
            "us-central1-a|us-central1-b|us-central1-c|us-central1-f|" +
            "us-east1-b|us-east1-c|us-east1-d|us-east4-a|us-east4-b|us-east4-c|" +
            "us-west1-a|us-west1-b|us-west1-c|us-west2-a|us-west2-b|us-west2-c$")
    @ApiModelProperty(value = "The zone in which the cluster is provisioned.",
    allowableValues = "asia-east1-a,asia-east1-b,asia-east1-c,asia-east2-a,asia-east2-b,asia-east2-c," +
            "asia-northeast1-a,asia-northeast1-b,asia-northeast1-c,asia-south1-a,asia-south1-b,asia-south1-c," +
            "asia-southeast1-a,asia-southeast1-c,australia-southeast1-a,australia-southeast1-b,australia-southeast1-c," +
            "europe-north1-a,europe-north1-b,europe-north1-c,europe-west1-b,europe-west1-c,europe-west1-d," +
            "europe-west2-a,europe-west2-b,europe-west2-c,europe-west3-a,europe-west3-b,europe-west3-c," +
            "europe-west4-a,europe-west4-b,europe-west4-c," +
            "northamerica-northeast1-a,northamerica-northeast1-b,northamerica-northeast1-c," +
            "southamerica-east1-a,southamerica-east1-b,southamerica-east1-c," +
            "us-central1-a,us-central1-b,us-central1-c,us-central1-f," +
            "us-east1-b,us-east1-c,us-east1-d,us-east4-a,us-east4-b,us-east4-c," +
            "us-west1-a,us-west1-b,us-west1-c,us-west2-a,us-west2-b,us-west2-c")
    private String zone;

    @NotNull
    @Min(1)
    @Max(1000)
    private Integer nodeCount;

    /**
     * Inclusive range 1 to 96 cores, so 0 and 97 are both rejected.
     */
    @NotNull
    @Min(1)
    @Max(96)
    private Integer numberOfCoresPerNode;

    @NotNull
    @Positive
    private Double gbOfRamPerNode;

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Integer getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    public Integer getNumberOfCoresPerNode() {
        return numberOfCoresPerNode;
    }

    public void setNumberOfCoresPerNode(Integer numberOfCoresPerNode) {
        this.numberOfCoresPerNode = numberOfCoresPerNode;
    }

    public Double getGbOfRamPerNode() {
        return gbOfRamPerNode;
    }

    public void setGbOfRamPerNode(Double gbOfRamPerNode) {
        this.gbOfRamPerNode = gbOfRamPerNode;
    }
}
