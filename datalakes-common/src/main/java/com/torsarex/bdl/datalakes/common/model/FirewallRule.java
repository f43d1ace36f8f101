/*
 * Defines one firewall rule, with bean validation patterns on each field. @Pattern matches the
 * whole string, so each regex must cover the entire value.
 */
package com.torsarex.bdl.datalakes.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@ApiModel(description = "Definition of a firewall rule, to be used to permit access.")
public class FirewallRule {
    /**
     * The pattern allows 3 to 20 characters: a lowercase first letter, then lowercase letters,
     * digits or hyphens, and a letter or digit at the end.
     */
    @NotNull
    @Pattern(regexp="^[a-z][-a-z0-9]{1,18}[a-z0-9]$")
    @ApiModelProperty("Name used to differentiate the firewall rules inside a list of firewall rules." +
            " Must be unique at a datalake level.")
    private String name;

    /**
     * The value must not be null, but an empty string passes. It may hold at most 50 letters,
     * digits, spaces, periods, semicolons or commas.
     */
    @NotNull
    @Pattern(regexp="^[a-zA-Z0-9 .;,]{0,50}")
    @ApiModelProperty("Description to be used internally and in the system where the rule will be applied, if allowed.")
    private String description;

    @NotNull
    @Pattern(regexp="^(all|tcp|udp)$")
    @ApiModelProperty(value = "The protocol allowed by the firewall rule." , allowableValues = "all,tcp,udp")
    private String protocol;

    @Pattern(regexp = "^all|[0-9]{1,5}|[0-9]{1,5}-[0-9]{1,5}$")
    @ApiModelProperty("Specifies if a single port, a range of ports or all ports are allowed by the rule.")
    private String ports;

    @NotNull
    @Pattern(regexp="^(([0-9]{1,3}[.]){3,3}[0-9]{1,3}[/][0-9]{1,2}[,])*(([0-9]{1,3}[.]){3,3}[0-9]{1,3}[/][0-9]{1,2})$")
    @ApiModelProperty("A list of one or more valid CIDR IPs that are to be allowed by the rule.")
    private String ips;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPorts() {
        return ports;
    }

    public void setPorts(String ports) {
        this.ports = ports;
    }

    public String getIps() {
        return ips;
    }

    public void setIps(String ips) {
        this.ips = ips;
    }
}
