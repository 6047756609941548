/*
 * Receives the result of a self-authentication request; SelfAuthenticator calls it on the main
 * thread.
 */
package com.talvario.drivewell.datamodel.selfauth;

public interface SelfAuthCallback {

    void onSuccess();

    void onFailure(int code);

}
