/*
 * Caches one SharedPreferences instance for the SDK's own preference file and wraps it with
 * Gson-based object load and save plus typed put helpers. get(Context) must run once before any
 * other member, because the no-argument get() and everything built on it throw
 * IllegalArgumentException until the cache is filled. Each put helper skips the write when the
 * stored value already equals the new one and reports whether it wrote.
 */
package com.talvario.drivewell.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

/**
 * SDK library preferences, kept in their own preference file; objects are serialized with Gson.
 */
public class Sp {

    private static final String SDK_PREF_FILE = "CMT_prefs";
    private static SharedPreferences _sdkPrefs;

    public static synchronized SharedPreferences get(Context context) {
        if(_sdkPrefs == null) {
            // Resolving through the application context ties the cached instance to the app, not
            // to whichever caller came first; mode 0 is Context.MODE_PRIVATE.
            _sdkPrefs = context.getApplicationContext().getSharedPreferences(SDK_PREF_FILE, 0);
        }
        return _sdkPrefs;
    }

    public static synchronized SharedPreferences get() {
        if(_sdkPrefs == null) {
            throw new IllegalArgumentException("Must use get(Context) at least once before using this method.");
        }
        return _sdkPrefs;
    }

    /**
     * Returns null when the key is absent. On any read or parse failure it logs, removes the key
     * so the same bad value is not parsed again, and returns null.
     */
    public static <T> T load(String key, Class<T> cls, String tag) {
        try {
            String j = get().getString(key, null);
            if (j == null) return null;
            return CmtService.getGson().fromJson(j, cls);
        } catch (Exception e) {
            CLog.e(tag, "load", e);
            // if the stored object can't be deserialized, just remove it
            get().edit().remove(key).apply();
        }
        return null;
    }


    public static <T> void save(String key, T obj, Class<T> cls, String tag) {
        try {
            SharedPreferences.Editor editor = get().edit();
            save(editor, key, obj, cls, tag);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    
    /**
     * Only queues the value on the given editor; the caller must apply or commit it, which lets
     * several keys be written in one batch.
     */
    public static <T> void save(SharedPreferences.Editor editor, String key, T obj, Class<T> cls, String tag) {
        try {
            editor.putString(key, CmtService.getGson().toJson(obj, cls));
        } catch (Exception e) {
            CLog.e(tag, "save", e);
        }
    }

    public static boolean putSharedPreference(String key, boolean value, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            try {
                // If the key holds a value of another type, getBoolean throws; that is logged and
                // the key is overwritten with the boolean.
                boolean previousValue = settings.getBoolean(key, value);
                if (previousValue == value) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (boolean) [" + key + "," + value + "]");
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }


    public static boolean putSharedPreference(String key, long value, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            try {
                // Same pattern as the boolean overload; a stored value of another type makes
                // getLong throw, and the key is rewritten as a long.
                long previousValue = settings.getLong(key, value);
                if (previousValue == value) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + key + "," + value + "]");
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
        return true;
    }


    public static boolean putSharedPreference(String key, float value, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            try {
                float previousValue = settings.getFloat(key, value);
                // Compared with ==, so a stored NaN never matches and is always rewritten.
                if (previousValue == value) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (long) [" + key + "," + value + "]");
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
        return true;
    }


    public static boolean putSharedPreferenceInt(String key, int value, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            try {
                int previousValue = settings.getInt(key, value);
                if (previousValue == value) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (int) [" + key + "," + value + "]");
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
        return true;
    }


    public static boolean putSharedPreference(String key, String value, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            try {
                String previousValue = settings.getString(key, null);
                // Two equal strings, or two nulls, count as unchanged; a null replacing a non-null
                // value is written.
                if (previousValue != null && previousValue.equals(value)) {
                    return false;
                }

                if (previousValue == null && value == null) {
                    return false;
                }
            } catch (Exception e) {
                CLog.w(tag, "putSharedPreference (string) [" + key + "," + value + "]");
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
        return true;
    }


    public static void deleteSharedPreference(String key, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Checks the stored preferences, which don't see edits still pending on editor, and only
     * queues the removal; the caller applies or commits.
     */
    public static void deleteSharedPreference(SharedPreferences.Editor editor, String key, String tag) {
        SharedPreferences settings = get();
        if (settings.contains(key)) {
            editor.remove(key);
        }
    }

}
