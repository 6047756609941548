package com.talvario.drivewell.model.types;

/**
 * Answer to preregister: the profile the server already holds for the user, and whether a
 * competition is running.
 */
public class PreregisterResponse extends AppServerResponse {
    public Profile profile;
    public boolean competitionMode;
}
