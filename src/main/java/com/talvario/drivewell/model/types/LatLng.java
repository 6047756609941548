/*
 * Immutable latitude and longitude pair in degrees; PolylineEncoding rounds each to five decimal
 * places when encoding.
 */
package com.talvario.drivewell.model.types;

/**
 * A position in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
