package com.talvario.drivewell.model.types;

/**
 * Centre and zoom of the map view. Fields are package-private and have no getters.
 */
public class MapFeedbackCamera {

    final double lat;   // lat/lon for the centre of the map
    final double lon;
    final double zoom;  // the zoom level of the map

    public MapFeedbackCamera(double lat, double lon, double zoom) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "MapCamera{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", zoom=" + zoom +
                '}';
    }
}
