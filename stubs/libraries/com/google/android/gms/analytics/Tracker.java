/* Stand-in for Google Analytics' Tracker (see GoogleAnalytics): hits are logged. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit; the real Tracker sends it.
     */
    public void send(Map<String, String> hit) {
        Log.v("Tracker", trackingId + " " + screenName + " " + hit);
    }
}
