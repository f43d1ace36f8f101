package com.torsarex.bdl.security.common.model;

/**
 * The user an API key or an authorization belongs to, as the internal APIs hand it on.
 */
public class InternalUser {

    private Integer userId;

    public InternalUser() {
    }

    public InternalUser(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
