/*
 * Holds one named context entry of a kubeconfig; KubeConfig.getContext finds it by name, for
 * example by current-context.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A named context entry of a kubeconfig; read from JSON through ContextBuilder.
 */
@JsonDeserialize(builder = ContextBuilder.class)
public class Context {

    private String name;

    private ContextInfo contextInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Written under the kubeconfig key "context" instead of contextInfo.
     */
    @JsonProperty("context")
    public ContextInfo getContextInfo() {
        return contextInfo;
    }

    public void setContextInfo(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }
}
