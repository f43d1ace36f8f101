package com.torsarex.bdl.kubernetes.common.client.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Jackson builder for a named user entry. The credentials are held in a nested UserInfoBuilder.
 */
@JsonPOJOBuilder
public class UserBuilder {

    private String name;
    private UserInfoBuilder userInfo;

    /**
     * Class constructor.
     */
    public UserBuilder() {
    }

    /**
     * Class constructor with inner objects pre-initialized from values of parameter.
     *
     * @param user Object from which inner values should be pre-initialized.
     */
    public UserBuilder(User user) {
        this.withName(user.getName());
        this.withUserInfo(user.getUserInfo());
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
     * @return The UserBuilder to which the name was set.
     */
    public UserBuilder withName(String name) {
        this.name = name;

        return this;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Gets the userInfo and returns it.
     *
     * @return The userInfo.
     */
    public UserInfo buildUserInfo() {
        // Builds a fresh UserInfo on every call. Returns null when no user info was set.
        return userInfo != null ? userInfo.build() : null;
    }

    /**
     * Sets the userInfo.
     *
     * @param userInfo The userInfo value to be set.
     * @return The UserBuilder to which the userInfo was set.
     */
    @JsonProperty("user")
    public UserBuilder withUserInfo(UserInfo userInfo) {
        // Maps the kubeconfig key "user". A null argument keeps any earlier value instead of
        // clearing it.
        if (userInfo != null) {
            this.userInfo = new UserInfoBuilder(userInfo);
        }

        return this;
    }

    public boolean hasUserInfo() {
        return userInfo != null;
    }

    /**
     * Construct a new instance of User from the parameters of this builder.
     *
     * @return The newly created User.
     */
    public User build() {
        final User user = new User();
        user.setName(buildName());
        user.setUserInfo(buildUserInfo());

        return user;
    }

}
