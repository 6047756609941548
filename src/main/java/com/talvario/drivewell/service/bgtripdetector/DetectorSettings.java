/*
 * Process-wide set of detector switches. getInstance creates the single instance under the class
 * lock on first use, and every later call returns that instance whatever context it is given.
 * Every switch starts true and nothing here changes them, so each query returns true.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.content.Context;

class DetectorSettings {

    private static DetectorSettings instance;

    private final Context appContext;

    private boolean onlineEnabled = true;

    // switches, all enabled by default
    private boolean betaEnabled = true;
    private boolean gammaEnabled = true;
    private boolean deltaEnabled = true;
    private boolean epsilonEnabled = true;
    private boolean zetaEnabled = true;
    private boolean etaEnabled = true;
    private boolean detectorEnabled = true;

    private DetectorSettings(Context context) {
        appContext = context;
    }

    public synchronized static DetectorSettings getInstance(Context context) {
        if (instance == null) {
            instance = new DetectorSettings(context);
        }
        return instance;
    }

    boolean isOnlineEnabled() {
        return onlineEnabled;
    }

    /**
     * The accessors map to the Greek-named fields without a pattern (this one reads deltaEnabled),
     * so check the field before changing one.
     */
    boolean isGeofenceEnabled() {
        return deltaEnabled;
    }

    boolean isUserActivityEnabled() {
        return betaEnabled;
    }

    boolean isNetLocEnabled() {
        return gammaEnabled;
    }

    boolean isBtAutoEnabled() {
        return epsilonEnabled;
    }

    boolean isUserActivityTransitionEnabled() {
        return zetaEnabled;
    }

    boolean isWifiEnabled() {
        return etaEnabled;
    }

    public boolean isDetectorEnabled() {
        return detectorEnabled;
    }
}
