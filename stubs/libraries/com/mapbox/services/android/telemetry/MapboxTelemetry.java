/* Stand-in for Mapbox telemetry (see com.mapbox.mapboxsdk.Mapbox): it only remembers the switch. */
package com.mapbox.services.android.telemetry;

public class MapboxTelemetry {
    private static final MapboxTelemetry INSTANCE = new MapboxTelemetry();
    private boolean enabled = true;

    public static MapboxTelemetry getInstance() {
        return INSTANCE;
    }

    public void setTelemetryEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
