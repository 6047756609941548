/* Stand-in for Mapbox's MapboxMapOptions (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.maps;

public class MapboxMapOptions {
    String styleUrl;

    public MapboxMapOptions styleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
        return this;
    }

    /**
     * Ignored; only styleUrl is kept.
     */
    public MapboxMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions compassGravity(int gravity) {
        return this;
    }

    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
