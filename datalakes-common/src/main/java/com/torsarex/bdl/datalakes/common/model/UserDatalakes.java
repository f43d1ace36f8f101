/*
 * Groups the datalakes a user owns and the datalakes the user manages, keyed by the user's id.
 */
package com.torsarex.bdl.datalakes.common.model;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(description = "Collection of datalakes on which a user has administrative rights.")
public class UserDatalakes {
    private Integer userId;
    private List<Datalake> ownedDatalakes;
    private List<Datalake> managedDatalakes;

    /**
     * Only userId is set here. Both lists stay null until their setters are called, and there is
     * no no-argument constructor.
     */
    public UserDatalakes(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<Datalake> getManagedDatalakes() {
        return managedDatalakes;
    }

    public void setManagedDatalakes(List<Datalake> managedDatalakes) {
        this.managedDatalakes = managedDatalakes;
    }

    /**
     * Returns the stored list itself, or null if setOwnedDatalakes was never called.
     */
    public List<Datalake> getOwnedDatalakes() {

        return ownedDatalakes;
    }

    public void setOwnedDatalakes(List<Datalake> ownedDatalakes) {
        this.ownedDatalakes = ownedDatalakes;
    }
}
