/* Stand-in for Mapbox's MarkerOptions (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.annotations;

public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {
    private Marker marker;

    @Override
    MarkerOptions getThis() {
        return this;
    }

    @Override
    public Marker getMarker() {
        // Cached; the SDK makes a fresh Marker.
        if (marker == null) {
            marker = new Marker(this);
        }
        return marker;
    }
}
