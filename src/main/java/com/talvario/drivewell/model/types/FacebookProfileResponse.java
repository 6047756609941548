/*
 * Server reply saying whether Facebook is linked and whether auto-friend sharing is on.
 */
package com.talvario.drivewell.model.types;

public class FacebookProfileResponse extends AppServerResponse {
    public Boolean hasFacebook;
    public Boolean sharingWithFbAutoFriends;
}
