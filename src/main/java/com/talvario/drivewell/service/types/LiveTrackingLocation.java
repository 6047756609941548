/*
 * Snapshot of a location for live tracking, built either from a full tuple Location or from bare
 * coordinates and a time. toString masks the coordinates unless location logging is enabled.
 */
package com.talvario.drivewell.service.types;

import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.tuple.Location;

public class LiveTrackingLocation {

    private final float lat;
    private final float lon;
    private final Float alt;
    private final Float acc;
    private final Float sp;
    private final Float b; // bearing
    private final long epoch;

    public LiveTrackingLocation(@NonNull Location loc) {
        // Coordinates and altitude are narrowed from double to float, which keeps about seven
        // significant digits, so a latitude of 37.12345678 keeps only about five decimals.
        this.lat = (float) loc.lat;
        this.lon = (float) loc.lon;
        this.alt = (float) loc.alt;
        this.acc = loc.acc;
        this.sp = loc.sp;
        this.b = loc.b;
        this.epoch = loc.epoch;
    }

    public LiveTrackingLocation(float lat, float lon, long epoch) {
        this.lat = lat;
        this.lon = lon;
        // Altitude, accuracy, speed and bearing stay null when only coordinates and time are
        // known.
        this.alt = null;
        this.acc = null;
        this.sp = null;
        this.b = null;
        this.epoch = epoch;
    }

    @Override
    public String toString() {
        return "LiveTrackingLocation{" +
                "lat=" + (AppConfiguration.isLocationLoggingEnabled() ? lat : "X") +
                ", lon=" + (AppConfiguration.isLocationLoggingEnabled() ? lon : "X") +
                ", alt=" + alt +
                ", acc=" + acc +
                ", sp=" + sp +
                ", b=" + b +
                ", epoch=" + epoch +
                '}';
    }
}
