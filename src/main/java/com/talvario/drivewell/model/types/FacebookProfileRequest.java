/*
 * Request body carrying a Facebook token and an auto-friending flag. The chained setters return
 * this, so both values can be set in one expression.
 */
package com.talvario.drivewell.model.types;

public class FacebookProfileRequest {
    public String facebookToken;
    /**
     * Boxed, so it stays null until setAutofriendingEnabled is called.
     */
    public Boolean sharingWithFbAutoFriends;

    public FacebookProfileRequest setToken(String facbookToken) {
        this.facebookToken = facbookToken;
        return this;
    }

    public FacebookProfileRequest setAutofriendingEnabled(boolean enabled) {
        sharingWithFbAutoFriends = enabled;
        return this;
    }

    public void setFacebookToken(String facbookToken) {
        this.facebookToken = facbookToken;
    }

    @Override
    public String toString() {
        return "FacebookProfile{" +
                "sharing_with_fb_auto_friends='" + sharingWithFbAutoFriends + '\'' +
                "facebook_token='" + facebookToken + '\'' +
                '}';
    }
}
