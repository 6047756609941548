/*
 * Immutable holder for a single auth code; toString prints the code unshortened.
 */
package com.talvario.drivewell.datamodel.types;

public class RefreshSessionRequest {
    final String authCode;

    public RefreshSessionRequest(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        return "RefreshSessionRequest{" +
                "authCode=" + authCode +
                '}';
    }
}
