/* Stand-in for Mapbox's MarkerViewOptions (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.annotations;

public final class MarkerViewOptions extends BaseMarkerOptions<MarkerView, MarkerViewOptions> {
    private MarkerView marker;

    @Override
    MarkerViewOptions getThis() {
        return this;
    }

    @Override
    public MarkerView getMarker() {
        // Cached; the SDK makes a fresh MarkerView.
        if (marker == null) {
            marker = new MarkerView(this);
        }
        return marker;
    }
}
