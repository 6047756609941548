/*
 * Builds one live-tracking message tied to a drive id, in one of two shapes: a driving-state
 * update carrying inDriving, or a tag connect/disconnect event carrying the tag MAC, connection
 * number and connected flag. Each constructor sets the other shape's fields to null, and both
 * accept a null location. The location is the only field that can change afterwards, through
 * updateLocation().
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.BackoffRandom;
import com.talvario.drivewell.service.LocationTuple;

public class LiveTrackingLocation {
    /**
     * Copies a LocationTuple with latitude, longitude and altitude cast to float, which keeps only
     * about seven significant digits.
     */
    public class CurrentLocation {
        final float lat;
        final float lon;
        final float alt;
        final float acc;
        final float sp;
        final float b; // bearing
        final long epoch;
        public CurrentLocation(LocationTuple loc) {
            this.lat = (float)loc.lat;
            this.lon = (float)loc.lon;
            this.alt = (float)loc.alt;
            this.acc = loc.acc;
            this.sp = loc.sp;
            this.b = loc.b;
            this.epoch = loc.epoch;
        }

        @Override
        public String toString() {
            // Coordinates print as X unless BackoffRandom.isLoggingAllowed() returns true.
            return "CurrentLocation{" +
                    "lat=" + (BackoffRandom.isLoggingAllowed() ? lat : "X") +
                    ", lon=" + (BackoffRandom.isLoggingAllowed() ? lon : "X") +
                    ", alt=" + alt +
                    ", acc=" + acc +
                    ", sp=" + sp +
                    ", b=" + b +
                    ", epoch=" + epoch +
                    '}';
        }
    }

    public final String driveId;
    CurrentLocation location;
    public final Boolean inDriving;

    // tag connecting or disconnecting
    public final String tagMacAddress;
    public final Integer tagConnectionNumber;
    public final Boolean connected;

    public LiveTrackingLocation(String driveId, LocationTuple newLocation, boolean inDriving) {
        this.driveId = driveId;
        this.location = newLocation != null ? new CurrentLocation(newLocation) : null;
        this.inDriving = inDriving;
        tagMacAddress = null;
        tagConnectionNumber = null;
        connected = null;
    }

    public LiveTrackingLocation(String driveId, LocationTuple newLocation,
                                String tagMacAddress, int tagConnectionNumber,
                                boolean connected) {
        this.driveId = driveId;
        this.location = newLocation != null ? new CurrentLocation(newLocation) : null;
        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.connected = connected;

        inDriving = null;
    }

    /**
     * A null argument is ignored, so the previous location, which may itself be null, is kept.
     */
    public void updateLocation(CurrentLocation newLocation) {
        if (newLocation != null) {
            this.location = newLocation;
        }
    }

    public CurrentLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Only the drive id and location are printed; the driving flag and the tag fields are not.
        return "driveId='" + driveId + '\'' +
                ", location=" + location;
    }

}
