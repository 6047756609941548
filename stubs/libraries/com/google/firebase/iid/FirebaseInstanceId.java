/*
 * Stand-in for Firebase Instance ID (firebase-iid), a Google push service that cannot be reached
 * here; the served versions no longer have the classes this app uses. It issues this install's
 * token itself: a random one, made on the first call and kept for the life of the process. The
 * app stores it and sends it to its server as the device's push token.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
        }
        return token;
    }
}
