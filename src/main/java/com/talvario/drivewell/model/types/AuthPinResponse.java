/*
 * Reply to a PIN authorisation, which passes the token, device id, new-user flag and profile to
 * its parent.
 */
package com.talvario.drivewell.model.types;

public class AuthPinResponse extends LoginRegisterResponse {
    public AuthPinResponse(String authToken, String deviceId, boolean isNewUser, Profile profile) {
        super(authToken, deviceId, isNewUser, profile);
    }
}
