/* Stand-in for Mapbox Java services' Position (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.services.commons.models;

public class Position {
    private final double longitude;
    private final double latitude;

    private Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static Position fromLngLat(double longitude, double latitude) {
        return new Position(longitude, latitude);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
