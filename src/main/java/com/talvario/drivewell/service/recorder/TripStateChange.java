/*
 * Carries one event for CurrentTripRecorder: a location to append to a drive, or a null location
 * ending that drive.
 */
package com.talvario.drivewell.service.recorder;

import android.support.annotation.NonNull;

import com.talvario.drivewell.api.SimpleLocation;

public class TripStateChange {
    final String driveId;
    final SimpleLocation location;

    public TripStateChange(@NonNull String driveId, SimpleLocation location) {
        this.driveId = driveId;
        this.location = location;
    }

}
