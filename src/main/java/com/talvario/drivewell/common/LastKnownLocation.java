/*
 * Captures a location fix for reporting, with its age in whole seconds and, when a reference
 * SimpleLocation is given, the straight-line distance to it.
 */
package com.talvario.drivewell.common;

import android.location.Location;

import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.service.BackoffRandom;

public class LastKnownLocation {
    final double latitude;
    final double longitude;
    final float accuracy;
    final Integer distance;
    final long ageSec;

    public LastKnownLocation(Location loc, SimpleLocation simpleLocation, long ageNanos) {
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        accuracy= loc.getAccuracy();
        // Integer division truncates, so an age of 2,900,000,000 ns is reported as 2 s.
        ageSec = ageNanos / 1000_000_000L;
        if (simpleLocation == null) {
            distance = null;
        } else {
            float[] results = new float[1];
            // Location.distanceBetween writes the distance in metres into results[0]; the int cast
            // drops the fraction, so 152.8 m becomes 152.
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                    simpleLocation.getLatitude(), simpleLocation.getLongitude(), results);
            distance = (int)results[0];
        }
    }

    @Override
    public String toString() {
        // Latitude and longitude print as X unless BackoffRandom.isLoggingAllowed() returns true;
        // the other fields always print.
        return "LastKnownLocation{" +
                "latitude=" + (BackoffRandom.isLoggingAllowed() ? latitude : "X") +
                ", longitude=" + (BackoffRandom.isLoggingAllowed() ? longitude : "X") +
                ", accuracy=" + accuracy +
                ", distance=" + distance +
                ", ageSec=" + ageSec +
                '}';
    }
}
