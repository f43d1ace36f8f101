/*
 * Abstract root of the credential models, resolved from JSON the same way as the configurations:
 * the credentialsType property selects one of the registered subclasses by name, and unknown extra
 * properties are ignored. Each concrete credential type also reports which configuration class it
 * pairs with, so credentials can be matched to a configuration.
 */
package com.torsarex.bdl.datalakes.common.backends.credentials;

import com.torsarex.bdl.datalakes.common.backends.providers.EKS.credentials.EKSCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials.ExistingClusterBasicAuthCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials.ExistingClusterCertificateCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKEJSONCredentials;
import com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials.GKEP12Credentials;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "credentialsType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = GKEJSONCredentials.class, name = "GKEJSONCredentials"),
        @JsonSubTypes.Type(value = GKEP12Credentials.class, name = "GKEP12Credentials"),
        @JsonSubTypes.Type(value = EKSCredentials.class, name = "EKSCredentials"),
        @JsonSubTypes.Type(value = ExistingClusterBasicAuthCredentials.class, name = "ExistingClusterBasicAuthCredentials"),
        @JsonSubTypes.Type(value = ExistingClusterCertificateCredentials.class, name = "ExistingClusterCertificateCredentials")
})
public abstract class InfrastructureProviderCredentials {
    // Returns the configuration class these credentials belong with, as a raw Class; for example
    // ExistingClusterCredentials returns ExistingClusterConfiguration.class.
    public abstract Class associatedInfrastructureProviderDatalakeConfiguration();
}
