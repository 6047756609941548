/*
 * Callback interface with four notifications: tag state changes, recording level changes, a new
 * trip list, and battery state changes.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;

import java.util.List;

public interface TelematicsServiceListener {
    void onTagStateChange(TagStateChange tagStateChange);

    void onRecordingLevelChanged(RecordingLevel recordingLevel);

    void onTripListChanged(List<TripSummary> tripList);

    void onBatteryStateChange(BatteryState batteryState);

}
