/*
 * Keeps one in-memory RecordingDrive and mirrors it into the pending_drives table.
 * setRecordingLevel handles start and stop. A HIGH level resumes the interrupted drive from
 * DriveDb when its start method and tag identity match, and otherwise inserts a new row. Any other
 * level writes end_ts, hides phantom trips, notifies the trip recorder and live tracker, and
 * clears the drive. onLocation logs every fix and, at most once per 10 s, writes the position and
 * accumulated distance for the current drive.
 */
package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.talvario.drivewell.service.recorder.CurrentTripRecorder;
import com.talvario.drivewell.service.recorder.TripStateChange;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;

import java.util.TimeZone;

/**
 * Tracks the current drive and keeps its state in the pending_drives table.
 */
class DriveManager extends DriveComponent {
    /**
     * Shared DriveDb instance; getDatabase reads its handle on each use.
     */
    private final DriveDb driveDb;
    /**
     * The drive being recorded: null between a stop and the next start, and the object every
     * accepted location update writes into.
     */
    private RecordingDrive currentDrive;

    DriveManager(Context context, Handler handler) {
        super(context, handler);
        this.driveDb = DriveDb.get(context);
        initialize();
    }

    public void initialize() {
        //empty for now
    }

    /**
     * If level goes HIGH, resume a restartable interrupted drive or start a new one.
     * Otherwise end the current drive.
     * @return the DriveId of the drive
     */
    String setRecordingLevel(StartStopTuple startStopTuple, String tagMacAddress, int tagTripNumber, int tagConnectionCount) {
        String driveId;
        if (startStopTuple.level == RecordingLevel.HIGH) {
            // A HIGH level that arrives while a drive is still held is only logged; that drive is
            // dropped without an end_ts being written.
            if (null != currentDrive) {
                CLog.e("DriveManager", "setRecordingLevel currentDrive="+ currentDrive);
            }
            currentDrive = null;

            // A null result means there is no interrupted drive to consider.
            currentDrive = driveDb.getInterruptedDrive();

            if (null != currentDrive) {
                // The interrupted drive is discarded unless it is restartable, was started by the
                // same method and, for TAG starts, by the same tag MAC address and trip number.
                // For example, a TAG start with trip number 7 does not resume a drive recorded
                // under trip 6. A discarded drive gets an interrupted-stop event logged under its
                // own id.
                if (!currentDrive.isRestartable()
                        || startStopTuple.method != currentDrive.startMethod
                        || ((startStopTuple.method == DriveStartStopMethod.TAG)
                                && (!tagMacAddress.equals(currentDrive.tagMacAddress)
                                        || tagTripNumber != currentDrive.tagTripNumber))) {
                    // reset it, continue with a new currentDrive
                    TelemetryLogger.logStartStop(context, StartStopTuple.getInterruptedStop(currentDrive.driveId));
                    currentDrive = null;
                } else {
                    // keep it, continue with a restored currentDrive
                    CLog.i("DriveManager", "restarting "+currentDrive);
                }
            }

            // Reached both when nothing was interrupted and when the interrupted drive was
            // discarded.
            if (null == currentDrive) {
                ContentValues cv = new ContentValues();
                // The new drive's lastUpdateTs fills both start_ts and last_update_ts, so the
                // first location write waits 10 s from that timestamp.
                currentDrive = new RecordingDrive(startStopTuple, tagMacAddress, tagTripNumber, tagConnectionCount);
                CLog.i("DriveManager", "starting "+currentDrive);
                cv.put("drive_id", currentDrive.driveId);
                cv.put("start_ts", currentDrive.lastUpdateTs);
                cv.put("last_update_ts", currentDrive.lastUpdateTs);
                String tz = TimeZone.getDefault().getID();
                cv.put("tz", tz);
                // The is_manual_start column stores the numeric method code, not a 0/1 flag.
                int is_manual = DriveStartStopMethod.getDriveStartStopMethodCode(startStopTuple.method); // code of the start-stop method
                cv.put("is_manual_start", is_manual);
                cv.put("tag_mac_address", tagMacAddress);
                cv.put("tag_trip_number", tagTripNumber);
                cv.put("tag_connection_count", tagConnectionCount);
                // New rows start visible; only a phantom stop sets is_hidden to 1.
                cv.put("is_hidden", 0);
                getDatabase().insert("pending_drives", null, cv);
            }
            driveId = currentDrive.driveId;
        } else {
            // On stop, the recorder gets a state change with a null location for this drive id.
            CurrentTripRecorder recorder = CurrentTripRecorder.getInstance(context);
            recorder.enqueue(new TripStateChange(currentDrive.driveId, null));
            // A lastSeenTs of 0 means it was never set, so the current clock time becomes the end
            // time.
            if (currentDrive.lastSeenTs == 0) {
                currentDrive.lastSeenTs = Clock.now();
            }

            ContentValues cv = new ContentValues();
            cv.put("end_ts", currentDrive.lastSeenTs);
            // a phantom trip is kept in pending_drives but marked as hidden
            if (startStopTuple.phantom) {
                cv.put("is_hidden", 1);
            }
            getDatabase().update("pending_drives", cv, "drive_id = ?", new String[]{currentDrive.driveId});

            // Because && binds tighter than ||, onTripEnd runs when the drive has a tag and tag
            // live tracking is on, or whenever phone-only live tracking is on, even with a null
            // tag address.
            if (currentDrive.tagMacAddress != null && AppConfiguration.getConfiguration(context).isTagLiveTrackingEnabled()
                    || AppConfiguration.getConfiguration(context).isPhoneOnlyLiveTrackingEnabled()) {
                LiveTracker.get(context).onTripEnd(currentDrive.tagMacAddress);
            }

            // The id is captured before currentDrive is cleared so it can still be returned.
            driveId = currentDrive.driveId;
            currentDrive = null;
        }
        // This runs on both start and stop, cancelling any end-of-interrupted-trip job scheduled
        // under this id.
        EndInterruptedTripJobService.cancel(context, driveId);
        return driveId;
    }

    /**
     * Every fix is logged even with no active drive; only the database update depends on a drive.
     */
    void onLocation(Location location) {
        TelemetryLogger.logLocation(location);
        updateCurrentDriveLocation(location);
    }

    private void updateCurrentDriveLocation(Location location) {
        if (currentDrive == null) {
            return;
        }

        long now = Clock.now();
        // Throttle example: with lastUpdateTs at 100000 and now at 105000, the gap of 5000 is
        // below 10000, so nothing happens; at 110000 the update proceeds. Skipped fixes also leave
        // currentLocation unchanged, so the next accepted fix measures distance from the last
        // accepted one.
        if (now - currentDrive.lastUpdateTs < 10000) {
            return;  // don't update the database too often
        }

        // lastUpdateTs advances before the try, so a failed write still waits another 10 s before
        // the next attempt.
        currentDrive.lastUpdateTs = now;
        try {
            SimpleLocation loc = Location.getSimpleLocation(location);
            ContentValues cv = new ContentValues();

            // Only GPS fixes change positions and distance; other sources just refresh
            // last_update_ts.
            if (loc.getSource() == LocationSource.GPS) {
                // With local storage enabled, the first GPS fix fills start_lat/lon and every
                // later one overwrites end_lat/lon.
                if (AppConfiguration.getConfiguration(context).isStoringLocationLocallyEnabled()) {
                    CurrentTripRecorder recorder = CurrentTripRecorder.getInstance(context);
                    recorder.enqueue(new TripStateChange(currentDrive.driveId, loc));
                    if (!currentDrive.hasStartLocation) {
                        cv.put("start_lat", loc.getLatitude());
                        cv.put("start_lon", loc.getLongitude());
                        currentDrive.hasStartLocation = true;
                    } else {
                        cv.put("end_lat", loc.getLatitude());
                        cv.put("end_lon", loc.getLongitude());
                    }
                }
                if (currentDrive.currentLocation != null) {
                    float d = currentDrive.currentLocation.distanceTo(location) / 1000; // Km
                    if (d > 0.0f) {
                        currentDrive.tripDistance += d;
                        cv.put("trip_distance", currentDrive.tripDistance);
                    }
                }
                // This is stored even when local storage is disabled, so distance accumulates
                // either way.
                currentDrive.currentLocation = location;
            }

            cv.put("last_update_ts", now);
            getDatabase().update("pending_drives", cv, "drive_id = ?", new String[] {currentDrive.driveId});
        } catch (Exception e) {
            CLog.e("DriveManager", "updateCurrentDriveLocation", e);
        }
    }

    private SQLiteDatabase getDatabase() {
        return driveDb.getDb();
    }

}
