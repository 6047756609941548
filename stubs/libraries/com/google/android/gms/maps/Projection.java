/* Stand-in for Google Maps' Projection (see SupportMapFragment). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition position;

    Projection(CameraPosition position) {
        this.position = position;
    }

    /** The region one 256-pixel tile around the camera target covers at the camera's zoom. */
    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, position.zoom);
        LatLng t = position.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, t.latitude - half), t.longitude - half),
                new LatLng(Math.min(90, t.latitude + half), t.longitude + half)));
    }
}
