/*
 * Username search result list, starting empty rather than null when the constructor runs.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;

public class SearchUsernameResponse extends AppServerResponse {
    public ArrayList<String> usernames;

    public SearchUsernameResponse() {
        super();
        usernames = new ArrayList<String>();
    }
}
