/*
 * Holds one named user entry of a kubeconfig; KubeConfig.getUser finds it by the name a context's
 * user field gives.
 */
package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A named user entry of a kubeconfig; read from JSON through UserBuilder.
 */
@JsonDeserialize(builder = UserBuilder.class)
public class User {

    private String name;

    private UserInfo userInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Written under the kubeconfig key "user" instead of userInfo.
     */
    @JsonProperty("user")
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
