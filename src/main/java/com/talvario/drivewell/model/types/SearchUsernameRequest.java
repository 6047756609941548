/*
 * Request carrying the single username to search for.
 */
package com.talvario.drivewell.model.types;

public class SearchUsernameRequest {

    public String username;

    public SearchUsernameRequest(String username) {
        super();
        this.username = username;
    }
}
