/*
 * Stand-in for Appsee, a session-recording analytics service that no registry serves. It only
 * logs the calls; nothing is recorded or sent.
 */
package com.appsee;

import android.util.Log;

public class Appsee {
    private static final String TAG = "Appsee";

    public static void start(String apiKey) {
        Log.i(TAG, "start");
    }

    public static void startScreen(String screenName) {
        Log.i(TAG, "startScreen " + screenName);
    }
}
