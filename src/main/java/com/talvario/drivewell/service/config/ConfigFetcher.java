/*
 * Fetches server configuration with a blocking request and decides whether it changed by comparing
 * the raw response body with a copy cached in the cmt_sdk_cached_config preferences. Only a
 * changed body replaces the server configuration, resets BtScanBootstrapper and sends a local
 * CONFIGURATION_CHANGED broadcast. Attempt and success times and a restart flag go to the shared
 * preferences, and shouldRefresh() reads them to decide whether a new fetch is due.
 */
package com.talvario.drivewell.service.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Handles the fetching of config from the server
 *
 */

public class ConfigFetcher {
    private static final String TAG = "ConfigFetcher";

    private final Context mContext;
    private static ConfigFetcher sConfigFetcher;
    private static final String CONFIG_PREFS_FILE = "cmt_sdk_cached_config";
    private static final String RAW_CONFIG_JSON = "RAW_CONFIG_JSON";
    private static final String RESTART_FLAG = "RESTART_FLAG";

    private ConfigFetcher(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public synchronized static ConfigFetcher get(@NonNull Context context) {
        if (sConfigFetcher == null) {
            sConfigFetcher = new ConfigFetcher(context);
        }
        return sConfigFetcher;
    }

    public ConfigFetchResult fetch() {
        GetConfigTask configTask = new GetConfigTask(mContext);
        NetworkResultStatus status = configTask.makeRequest(); // blocks until http call is complete
        long now = System.currentTimeMillis();
        SharedPreferences.Editor sdkPreferenceEditor = Sp.get(mContext).edit();
        // The attempt time is written on every outcome, and the finally block applies the editor
        // on all three return paths.
        sdkPreferenceEditor.putLong("configuration_fetch_last_attempt_ms", now);
        try {
            if (status == NetworkResultStatus.SUCCESS) {
                boolean changed;
                // Comparing, caching and applying under the instance lock keeps two concurrent
                // fetches from interleaving between the cache write and setServerConfiguration.
                synchronized (ConfigFetcher.this) {
                    changed = isChanged(configTask.getRawBody());
                    if (changed) {
                        AppConfiguration.getConfiguration().setServerConfiguration((HashMap<String, String>) configTask.getResponse());
                    }
                }
                if (changed) {
                    CLog.i(TAG, "broadcasting ACTION_CONFIGURATION_CHANGED");
                    BtScanBootstrapper.getInstance(mContext).reset("config changed");
                    Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                // Each success sets the restart flag and the success time, so shouldRefresh()
                // stays false for the next 3 hours.
                sdkPreferenceEditor.putBoolean(RESTART_FLAG, true);
                sdkPreferenceEditor.putLong("configuration_fetch_last_ms", now);
                return new ConfigFetchResult(false, changed);
            } else if (configTask.getCode() >= 400 && configTask.getCode() < 500) {
                CLog.w(TAG, "server rejected get_config code=" + configTask.getCode());
                return new ConfigFetchResult(false, null);
            } else {
                return new ConfigFetchResult(true, null);
            }
        } finally {
            sdkPreferenceEditor.apply();
        }
    }

    /**
     * clears cache and forces reload next time fetch() is invoked
     */
    public void clearCachedConfig() {
        SharedPreferences preferences = mContext.getSharedPreferences(CONFIG_PREFS_FILE, Context.MODE_PRIVATE);
        if(preferences.contains(RAW_CONFIG_JSON)) {
            preferences.edit().remove(RAW_CONFIG_JSON).apply();
            CLog.i(TAG, "Cleared cached config");
        }
        Sp.get(mContext).edit().remove("configuration_fetch_last_ms").apply(); // makes shouldRefresh() return true
    }


    /**
     * Returns true and caches the body when it differs from the cached copy or when nothing is
     * cached. A null body or an identical one returns false and leaves the cache untouched, so the
     * first fetch after clearCachedConfig() always counts as changed.
     */
    private boolean isChanged(String configRawJson) {
        SharedPreferences preferences = mContext.getSharedPreferences(CONFIG_PREFS_FILE, Context.MODE_PRIVATE);
        String oldConfig = preferences.getString(RAW_CONFIG_JSON, null);
        boolean changed = true;

        if (configRawJson == null) {
            CLog.e(TAG, "received empty config");
            changed = false;
        } else if (oldConfig != null && oldConfig.equals(configRawJson)) {
            changed = false;
        } else {
            preferences.edit().putString(RAW_CONFIG_JSON, configRawJson).apply();
        }
        return changed;
    }

    /**
     * clearRestartFlag
     */
    public void onDeviceRestart() {
        // With the flag gone, shouldRefresh() returns true until the next successful fetch.
        Sp.get(mContext).edit().remove(RESTART_FLAG).apply();
    }

    public boolean shouldRefresh() {
        // True when no successful fetch has set the flag since the last restart, or when more than
        // 3 hours (10,800,000 ms) have passed since the last success. abs() also catches a clock
        // set back, and a missing success time reads as 0, which is far in the past.
        return !Sp.get(mContext).contains(RESTART_FLAG)
                || (Math.abs(System.currentTimeMillis() - Sp.get(mContext).getLong("configuration_fetch_last_ms", 0)) > TimeUnit.HOURS.toMillis(3));
    }
}
