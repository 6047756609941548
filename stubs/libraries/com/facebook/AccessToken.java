/*
 * Stand-in for the Facebook SDK (a sign-in service, which is not rebuilt here): there are no
 * Facebook accounts, so sign-in never completes and no token exists.
 */
package com.facebook;

import java.util.Set;

public final class AccessToken {
    private final String token;
    private final Set<String> declinedPermissions;

    AccessToken(String token, Set<String> declinedPermissions) {
        this.token = token;
        this.declinedPermissions = declinedPermissions;
    }

    /** Null: nobody is signed in to Facebook. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
