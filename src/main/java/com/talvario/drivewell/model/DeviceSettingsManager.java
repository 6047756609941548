/*
 * Keeps device-level settings in shared preferences and requests a server sync through Syncher
 * when one changes. These settings are the display language, push token, push notification
 * switches and gyroscope flag. Every change path ends in schedule, which does nothing unless the
 * model is authenticated. onStart checks the language, and an AUTHENTICATED event caches the
 * gyroscope flag and then syncs.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.DeviceSettingsConstants;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Tracks device settings such as push notification preferences and syncs them to the server.
 */
public class DeviceSettingsManager extends AbstractManager {

    private static final String TAG = "DeviceSettingsManager";

    /**
     * Preference key recording that a language sync was requested. If it is absent, or
     * DISPLAY_LOCALE is absent, a new sync is forced.
     */
    private static final String IS_SCHEDULED = "update_device_settings_scheduled";

    DeviceSettingsManager(Model model) {
        super(model);
    }

    @Override
    void onStart() {
        super.onStart();
        if (!mModel.isAuthenticated()) {
            return;
        }

        setLanguageOnServer();
    }

    private void setLanguageOnServer() {
        String currentLanguage = StringUtils.getLanguage(); // like en, de, fr

        SharedPreferences prefs = Sp.get();
        // Example: on first run neither key exists, so a sync is scheduled and "en" and true are
        // stored. A later start with the same language schedules nothing, while switching to "de"
        // fails the equality check below and schedules again.
        boolean needToChange = !(prefs.contains("DISPLAY_LOCALE") && prefs.contains(IS_SCHEDULED));

        if (!currentLanguage.equals(prefs.getString("DISPLAY_LOCALE", ""))) {
            CLog.i(TAG, "User changed language=" + currentLanguage);
            needToChange = true;
        }

        if (needToChange) {
            schedule();
            Context context = mModel.getContext();
            SharedPreferences.Editor editor = Sp.get(context).edit();
            editor.putString("DISPLAY_LOCALE", StringUtils.getLanguage());
            editor.putBoolean(IS_SCHEDULED, true);
            editor.apply();
        }
    }

    public void setFirebaseId(String firebaseId) {
        if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "setFirebaseId: NOAUTH");
            return;
        }
        // A sync is scheduled only when putSharedPreference returns true; the notification setters
        // below follow the same pattern.
        if (Sp.putSharedPreference("push_token_local", firebaseId, TAG)) {
            // this has changed => push to the backend
            CLog.i(TAG, "setFirebaseId " + StringUtils.getShortenedString(firebaseId));
            schedule();
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        switch (change) {
            case AUTHENTICATED:
                // Caches the gyroscope flag in preferences before the sync is requested.
                hasGyro();
                schedule();
                break;
            default:
                break;
        }
    }

    public void setNotifyOnNewResults(boolean b) {
        if (Sp.putSharedPreference("pref_push_new_results", b, TAG)) {
            schedule();
        }
    }

    /**
     * Each notification getter defaults to true when its key has never been written.
     */
    public boolean isNotifyOnNewResults() {
        return Sp.get().getBoolean("pref_push_new_results", true);
    }

    public void setNotifyOnNewFriendRequests(boolean b) {
        if (Sp.putSharedPreference("pref_push_friend_requests", b, TAG)) {
            schedule();
        }
    }

    public boolean isNotifyOnNewFriendRequests() {
        return Sp.get().getBoolean("pref_push_friend_requests", true);
    }

    public void setNotifyOnNewMessages(boolean b) {
        if (Sp.putSharedPreference("pref_push_friend_messages", b, TAG)) {
            schedule();
        }
    }

    public boolean isNotifyOnNewMessages() {
        return Sp.get().getBoolean("pref_push_friend_messages", true);
    }

    public void setNotifyOnNewBadge(boolean b) {
        if (Sp.putSharedPreference("pref_push_new_badge", b, TAG)) {
            schedule();
        }
    }

    public boolean isNotifyOnNewBadge() {
        return Sp.get().getBoolean("pref_push_new_badge", true);
    }

    private void schedule() {
        if (!mModel.isAuthenticated()) {
            CLog.i(TAG, "schedule: NOAUTH");
            return;
        }
        // The finished callback only logs; the needsReschedule flag is not acted on here.
        Context context = mModel.getContext();
        Syncher.get(context).sync(new SyncCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "schedule: finished needsReschedule=" + needsReschedule);
            }
        });
    }

    /**
     * Detects whether the device has a gyroscope the first time it is asked and caches the result.
     */
    public boolean hasGyro() {
        // The sensor lookup runs only while the key is absent. Once the value is stored, later
        // calls read the preference and never query the SensorManager again.
        if (!Sp.get().contains("pref_has_gyroscope")) {
            boolean b = false;
            Context context = mModel.getContext();
            SensorManager manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> gyroSensors = manager.getSensorList(Sensor.TYPE_GYROSCOPE);
            // A null or empty sensor list counts as no gyroscope.
            if (gyroSensors != null && gyroSensors.size() > 0) {
                b = true;
            }
            Sp.putSharedPreference("pref_has_gyroscope", b, TAG);
            return b;
        }

        // return the cached value
        return Sp.get().getBoolean("pref_has_gyroscope", DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);
    }

}
