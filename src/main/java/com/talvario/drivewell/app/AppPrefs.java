/*
 * Holds one process-wide SharedPreferences store named DW_prefs, created lazily from the
 * application context so it keeps no activity alive. get(Context) must run once before the
 * no-argument get, which otherwise throws.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static final String APP_PREFS_KEY = "DW_prefs";

    private static SharedPreferences _sdkPrefs;

    public static synchronized SharedPreferences get(Context context) {
        if( _sdkPrefs==null )
            _sdkPrefs = context.getApplicationContext().getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);

        return _sdkPrefs;
    }
    public static synchronized SharedPreferences get() {
        if( _sdkPrefs==null)
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        return _sdkPrefs;
    }
}
