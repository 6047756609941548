/* Stand-in for Mapbox's MarkerView (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.annotations;

public class MarkerView extends Marker {
    private float anchorU;
    private float anchorV;

    MarkerView(MarkerViewOptions options) {
        super(options);
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }
}
