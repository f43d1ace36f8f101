/*
 * Holds the core count and gigabytes of RAM for one node type, set once by the constructor and
 * exposed through two getters.
 */
package com.torsarex.bdl.eks;

public class NodeInstanceTypeConfiguration {
    private Integer numberOfCores;
    private Double gbOfRam;

    public NodeInstanceTypeConfiguration(Integer numberOfCores, Double gbOfRam) {
        this.numberOfCores = numberOfCores;
        this.gbOfRam = gbOfRam;
    }

    public Integer getNumberOfCores() {
        return numberOfCores;
    }

    public Double getGbOfRam() {
        return gbOfRam;
    }
}
