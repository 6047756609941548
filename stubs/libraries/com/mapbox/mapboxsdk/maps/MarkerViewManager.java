/* Stand-in for Mapbox's MarkerViewManager (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.maps;

public class MarkerViewManager {
    private MapboxMap.OnMarkerViewClickListener listener;

    public void setOnMarkerViewClickListener(MapboxMap.OnMarkerViewClickListener listener) {
        // Stored but never called.
        this.listener = listener;
    }
}
