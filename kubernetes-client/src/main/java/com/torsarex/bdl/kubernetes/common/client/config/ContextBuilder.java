package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Jackson builder for a named context entry. The nested context data is held as its own builder.
 */
@JsonPOJOBuilder
public class ContextBuilder {

    private ContextInfoBuilder contextInfo;
    private String name;

    /**
     * Class constructor.
     */
    public ContextBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param context Object from which inner values should be pre-initialized.
     */
    public ContextBuilder(Context context) {
        this.withContextInfo(context.getContextInfo());
        this.withName(context.getName());
    }

    /**
     * Gets the contextInfo and returns it.
     *
     * @return The contextInfo.
     */
    public ContextInfo buildContextInfo() {
        // Builds a fresh ContextInfo on every call. Returns null when no context info was set.
        return contextInfo != null ? contextInfo.build() : null;
    }

    /**
     * Sets the contextInfo.
     *
     * @param contextInfo The contextInfo value to be set.
     * @return The ContextBuilder to which the contextInfo was set.
     */
    @JsonProperty("context")
    public ContextBuilder withContextInfo(ContextInfo contextInfo) {
        // Maps the kubeconfig key "context". A null argument keeps any earlier value instead of
        // clearing it.
        if (contextInfo != null) {
            this.contextInfo = new ContextInfoBuilder(contextInfo);
        }

        return this;
    }

    public boolean hasContextInfo() {
        return contextInfo != null;
    }

    /**
     * Gets the name and returns it.
     *
     * @return The name.
     */
    public String buildName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name The name value to be set.
     * @return The ContextBuilder to which the name was set.
     */
    public ContextBuilder withName(String name) {
        this.name = name;

        return this;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Construct a new instance of Context from the parameters of this builder.
     *
     * @return The newly created Context.
     */
    public Context build() {
        final Context context = new Context();
        context.setContextInfo(buildContextInfo());
        context.setName(buildName());

        return context;
    }

}
