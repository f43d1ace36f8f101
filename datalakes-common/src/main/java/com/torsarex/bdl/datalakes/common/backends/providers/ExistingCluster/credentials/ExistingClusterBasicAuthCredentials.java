/*
 * Username and password for reaching an existing cluster; both carry @NotNull, so a validator
 * flags either one missing, while the setters themselves accept anything.
 */
package com.torsarex.bdl.datalakes.common.backends.providers.ExistingCluster.credentials;

import javax.validation.constraints.NotNull;

public class ExistingClusterBasicAuthCredentials extends ExistingClusterCredentials {

    @NotNull
    private String username;

    @NotNull
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
