/* Stand-in for Google Maps' Polyline (see com.google.android.gms.maps.SupportMapFragment). */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    /**
     * Returns the options' list itself, uncopied.
     */
    public List<LatLng> getPoints() {
        return options.getPoints();
    }
}
