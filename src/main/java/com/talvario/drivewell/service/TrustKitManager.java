/*
 * Keeps one process-wide helper that applies certificate pinning to OkHttp client builders when
 * the TrustKit library is on the classpath. The first get(Context, Configuration) fixes the
 * context and configuration, get() returns that same instance afterwards, and addSslSocketFactory
 * passes each builder to the configurator with the stored configuration.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.api.Configuration;

import okhttp3.OkHttpClient;

public class TrustKitManager {

    private static final String TAG = "TrustKitManager";

    private static TrustKitManager sManager;

    private final TrustKitConfigurator mInstance;
    private final Configuration mConfig;


    /**
     * The arguments are used only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static synchronized TrustKitManager get(Context context, Configuration config) {
        if (sManager == null) {
            sManager = new TrustKitManager(context, config);
        }
        return sManager;
    }

    /**
     * Throws IllegalArgumentException until the two-argument get has run once.
     */
    public static synchronized TrustKitManager get() {
        if (sManager == null) {
            throw new IllegalArgumentException("TrustKitManager: must use get(Context) at least once before using this method");
        }
        return sManager;
    }

    private TrustKitManager(Context context, Configuration config) {
        mConfig = config;
        TrustKitConfigurator trustKitConfigurator = null;
        if (isTrustKitLibraryAvailable()) {
            trustKitConfigurator = new TrustKitConfigurator(context);
            CLog.i(TAG, "Using TrustKit");
        } else {
            CLog.i(TAG, "Not using TrustKit");
        }
        mInstance = trustKitConfigurator;
    }

    private boolean isTrustKitLibraryAvailable() {
        boolean ret = false;
        try {
            // Looking the class up by name keeps the library optional; when it is absent mInstance
            // stays null.
            Class.forName("com.datatheorem.android.trustkit.TrustKit");
            ret = true;
        } catch (ClassNotFoundException e) {
            // cannot use trustkit
        }
        return ret;
    }

    public void addSslSocketFactory(OkHttpClient.Builder builder) {
        // With no configurator the builder is left untouched, so clients are built without
        // pinning.
        if (mInstance != null) {
            mInstance.applyPinning(builder, mConfig);
        }
    }
}
