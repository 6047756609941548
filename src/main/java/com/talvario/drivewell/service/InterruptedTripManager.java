package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;

/**
 * Handles a trip that was left interrupted: a restartable one is ended later by the
 * EndInterruptedTripJobService, any other one gets a final stop event right away.
 */
public class InterruptedTripManager {
    private final Context context;

    private static InterruptedTripManager instance;
    private boolean restored = false;
    // restore only once

    private InterruptedTripManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized static InterruptedTripManager getInstance(Context context) {
        if (null == instance) {
            instance = new InterruptedTripManager(context);
        }
        return instance;
    }

    public void resumeInterruptedTrip() {
        // Only the check-and-set is locked. The flag is set before the work, so a later call never
        // retries, even if this one throws.
        synchronized (this) {
            if (restored) return;
            restored = true;
        }

        DriveDb db = DriveDb.get(context);
        RecordingDrive currentDrive = db.getInterruptedDrive();
        if (currentDrive == null) {
            CLog.i("InterruptedTripManager", "No restartable trip found");
            return;
        }

        // Logged for every interrupted drive found, restartable or not.
        TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.TRIP_INTERRUPTED);

        if (currentDrive.isRestartable()) {
            // The value is in minutes; the default of 10 gives a 600-second delay below.
            int restartableMinMin = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 10,
                    "is_restartable_max_minutes", "10");
            // clean up the database immediately so that a new drive can start
            db.cleanPendingTable(currentDrive);
            // end it after the configured number of minutes
            EndInterruptedTripJobService.schedule(context, currentDrive.driveId, restartableMinMin * 60);
        } else {
            // don't resume, but force a final stop event
            db.cleanPendingTable(null);
            // The pending table is cleared before the final stop is logged.
            TelemetryLogger.logStartStop(context, StartStopTuple.getInterruptedStop(currentDrive.driveId));
        }
    }

}
