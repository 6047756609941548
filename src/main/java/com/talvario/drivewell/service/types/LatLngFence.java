/*
 * Describes a circular area by its centre, accuracy and name, stamps its creation time from Clock,
 * and tracks through a created flag, which starts false, whether it has been set up. The two
 * distanceTo overloads use Android's Location.distanceBetween to give the straight-line distance
 * in metres to either another fence or a tuple Location.
 */
package com.talvario.drivewell.service.types;

import android.location.Location;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.Clock;

public class LatLngFence {

    public final double lat;
    public final double lon;
    public final float accuracy;
    public final String name;
    public final long ts = Clock.now();

    /**
     * Stays false until setCreated is called; nothing in this class sets it by itself.
     */
    private boolean created = false;


    public static final String USER_FENCE = "USER_FENCE";
    public static final String PARKED_FENCE = "PARKED_FENCE";

    public LatLngFence(double lat, double lon, float accuracy, String name)
    {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = name;
    }

    public void setCreated(boolean created)
    {
        this.created = created;
    }

    public boolean isCreated() {
        return this.created;
    }

    @Override
    public String toString() {
        return "LatLngFence{" +
                (AppConfiguration.isLocationLoggingEnabled() ? "lat=" + lat + " " : "") +
                (AppConfiguration.isLocationLoggingEnabled() ? "lon=" + lon : "") +
                " acc=" + accuracy +
                " name='" + name +
                '}';
    }

    public float distanceTo(@NonNull LatLngFence loc)
    {
        // distanceBetween writes the distance into the first slot, so a one-element array is
        // enough when bearings are not needed.
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, loc.lat, loc.lon, results);
        return results[0];
    }

    public float distanceTo(@NonNull com.talvario.drivewell.service.tuple.Location loc) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, loc.lat, loc.lon, results);
        return results[0];
    }
}
