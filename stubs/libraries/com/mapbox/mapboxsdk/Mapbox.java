/*
 * Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk). The served SDK renders through a native
 * OpenGL library that cannot load on this JVM, so its called members are a plain stand-in: the map
 * view is an empty view whose MapboxMap keeps the markers, sources, layers and camera the app sets.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox sInstance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (sInstance == null) {
            sInstance = new Mapbox(accessToken);
        }
        return sInstance;
    }
}
