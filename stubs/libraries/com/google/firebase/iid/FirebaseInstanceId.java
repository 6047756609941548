/*
 * Stand-in for Firebase Instance ID (firebase-iid), a Google push service that cannot be reached
 * here; the served versions no longer have the classes this app uses. There is no push server,
 * so no token is ever issued and getToken() answers null, as the real one does before
 * registration completes.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
