/*
 * Abstract root of the per-provider cluster configuration models. Jackson reads the
 * infrastructureProvider property of incoming JSON and picks the registered subclass by its name,
 * so a payload with infrastructureProvider set to EKSConfiguration becomes an EKSConfiguration.
 */
package com.torsarex.bdl.datalakes.common.backends.configuration;

import com.torsarex.bdl.datalakes.common.backends.providers.EKS.configuration.EKSConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.configuration.ExistingClusterConfiguration;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.configuration.GKEConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "infrastructureProvider")
@JsonSubTypes({
        // Each name is the exact string clients must send. Renaming one breaks payloads that use
        // the old name, and a new subclass is accepted only once it is listed here.
        @JsonSubTypes.Type(value = GKEConfiguration.class, name = "GKEConfiguration"),
        @JsonSubTypes.Type(value = EKSConfiguration.class, name = "EKSConfiguration"),
        @JsonSubTypes.Type(value = ExistingClusterConfiguration.class, name = "ExistingClusterConfiguration")
})
public abstract class InfrastructureProviderConfiguration {
}
