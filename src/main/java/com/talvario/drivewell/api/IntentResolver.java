package com.talvario.drivewell.api;

import android.content.Context;

/**
 * Builds broadcast actions in the app's own namespace, so apps that embed this SDK do not hear
 * each other's broadcasts.
 */
public class IntentResolver {

    private IntentResolver() {
    }

    /**
     * The package name joined to the suffix, for example "com.example.app.action.SYNC_FINISHED".
     */
    public static String r(Context context, String suffix) {
        return context.getPackageName() + "." + suffix;
    }
}
