package com.torsarex.bdl.datalakes.common.backends.providers.GKE.credentials;

import javax.validation.constraints.NotNull;

public class GKEJSONCredentials extends GKECredentials {

    /**
     * The service account key file, carried as JSON text.
     */
    @NotNull
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
