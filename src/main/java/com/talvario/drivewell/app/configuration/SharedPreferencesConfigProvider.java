/*
 * Keeps one configuration in SharedPreferences as the serialized envelope string stored under
 * "ClientConfig". Saving converts any configuration to the envelope format first, and reading
 * parses that string back each time.
 */
package com.talvario.drivewell.app.configuration;

import android.content.SharedPreferences;

import com.talvario.drivewell.service.CLog;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

public class SharedPreferencesConfigProvider implements ConfigProvider {

    public final static String TAG = "SharedPreferencesConfigProvider";
    protected static final String PREF_KEY_CONFIG = "ClientConfig";

    SharedPreferences mPrefs;

    public SharedPreferencesConfigProvider(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    @Override
    public ClientConfiguration fetchConfiguration() {
        return getCachedConfiguration();
    }

    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> successConsumer,
                                               Consumer<Throwable> failureConsumer) {
        try {
            successConsumer.accept(getCachedConfiguration());
        } catch (Exception ex) {
            if (failureConsumer != null) {

                try {
                    failureConsumer.accept(ex);
                } catch (Throwable t) {
                    CLog.e(TAG, t.getMessage(), t);
                }
            }
        }

        return null;
    }

    @Override
    public boolean fetchIsSafeForMainthread() {
        return true;
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        // Parses a new object on each call, so changes to a returned config are not stored until
        // saveConfiguration; a malformed stored string throws.
        String json = mPrefs.getString(PREF_KEY_CONFIG, null);

        if (json != null) {
            return new JSONClientConfiguration(json);
        } else {
            return null;
        }
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration config) {


        // Converting first lets any ClientConfiguration be saved in the envelope format that
        // getCachedConfiguration reads back.
        JSONClientConfiguration newConfig = JSONClientConfiguration.fromConfig(config);

        String json = newConfig.toJSONString();
        // apply() updates the preferences in memory at once and writes to disk in the background,
        // so this method reports success without waiting for the write.
        mPrefs.edit().putString(PREF_KEY_CONFIG, json).apply();
        return true;
    }
}
