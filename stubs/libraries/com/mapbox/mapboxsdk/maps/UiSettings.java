/* Stand-in for Mapbox's UiSettings (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
