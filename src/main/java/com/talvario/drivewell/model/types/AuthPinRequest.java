/*
 * Builds the body of a PIN authorisation request: an auth code plus an optional email, ids, social
 * token and friend-sharing flag, set through chained methods that each return the same instance.
 */
package com.talvario.drivewell.model.types;

public class AuthPinRequest {
    public String authCode;
    public String email;
    public String zaId;
    public String accountId;
    public String facebook_token;
    /**
     * Fields that are never set stay null, and the flag is a boxed Boolean so it can also stay
     * null until setSharingWithFbAutoFriends is called.
     */
    public Boolean sharing_with_fb_auto_friends;

    public AuthPinRequest() {
    }

    public AuthPinRequest(String authCode) {
        this.authCode = authCode;
    }

    public AuthPinRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public AuthPinRequest withZaId(String zaId) {
        this.zaId = zaId;
        return this;
    }

    public AuthPinRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public AuthPinRequest withFacebookToken(String facebookToken) {
        facebook_token = facebookToken;
        return this;
    }

    public AuthPinRequest setSharingWithFbAutoFriends(boolean sharingWithFbAutoFriends) {
        sharing_with_fb_auto_friends = sharingWithFbAutoFriends;
        return this;
    }
}
