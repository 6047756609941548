/*
 * Reads one test assignment from preferences. The id is the second underscore-separated part of
 * the name, the phase comes from key abtest_<id>_phase, and the setting is b only when the name's
 * own preference holds the string 1. getAnalyticsAction formats these into one label, and
 * logToTicks pushes the whole object as JSON under experiment to the given FilterEngineIF.
 */
package com.talvario.drivewell.common;

import android.content.SharedPreferences;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.service.CLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class Experiment {
    public static final String TAG = "Experiment";
    private String setting;
    private String id;
    private String name;
    private String phase;

    public Experiment(SharedPreferences prefs, String name) {
        this.name = name;
        // For name abtest_42, id is 42; without an underscore id stays null.
        String[] parts = name.split("_");
        if (parts.length > 1) {
            id = parts[1];
        }
        // With null prefs, phase and setting remain null.
        if (prefs != null) {
            phase = prefs.getString("abtest_" + id + "_phase", "none");
            if (!prefs.contains(name)) {
                CLog.i(TAG, "Unrecognized abtest id: " + id);
            }
            if (prefs.getString(name, "0").equals("1")) {
                CLog.i(TAG, "AB behavior for " + id + " experiment phase " + phase + " is b");
                setting = "b";
            } else {
                CLog.i(TAG, "AB behavior for " + id + " experiment phase " + phase + " is a");
                setting = "a";
            }
        }

    }

    public boolean shouldShowBBehavior() {
        if (setting.equals("b")) {
            return true;
        } else {
            return false;
        }
    }

    public String getPhase() {
        return phase;
    }

    public String getSetting() {
        return setting;
    }

    public String getId() {
        return id;
    }

    public String getAnalyticsAction() {
        // With id 42, phase none and setting a this gives ABtest_42_none_a.
        return String.format("ABtest_%s_%s_%s", id, phase, setting);
    }

    public void logToTicks(FilterEngineIF feif, Gson gson) {
        feif.pushJSONListEntry("experiment", gson.toJson(this, new TypeToken<Experiment>() {
        }.getType()));
    }

}
