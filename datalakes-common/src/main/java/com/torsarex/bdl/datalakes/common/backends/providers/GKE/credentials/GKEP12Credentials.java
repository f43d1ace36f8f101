/*
 * Adds to GKECredentials a base64-encoded P12 key string, which bean validation rejects when it is
 * null.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials;

import javax.validation.constraints.NotNull;

public class GKEP12Credentials extends GKECredentials {

    @NotNull
    private String p12Base64String;

    public String getP12Base64String() {
        return p12Base64String;
    }

    public void setP12Base64String(String p12Base64String) {
        this.p12Base64String = p12Base64String;
    }
}
