/*
 * Extends APIResponse with a TertUser payload held in the user property, null until set.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.TertUser;

public class GetUserAPIResponse extends APIResponse {
    private TertUser user;

    public TertUser getUser() {
        return user;
    }

    public void setUser(TertUser user) {
        this.user = user;
    }
}
