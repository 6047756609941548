/*
 * Ends an automatically started phone-only drive when its conditions call for a stop.
 * notifyAutoStart broadcasts a start and creates a PhoneOnlyTrip. onLocation stamps the GPS time,
 * adds the fix to a recent-location window and forwards it to the trip. onUserActivity feeds
 * activity readings into a running stop score. The public performInDriveChecks tests battery, GPS
 * freshness, airplane mode, excessive speed and stationarity in that order, and the first that
 * holds calls notifyAutoStop. notifyAutoStop records the trip through PhoneOnlyStartDetector,
 * broadcasts the stop and drops the trip; every start or stop broadcast first resets the score,
 * ramp timer and window.
 */
package com.talvario.drivewell.service.detector;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.FlagHolder;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.btscan.BtAutoManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.types.Locations;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;

/**
 * stops trip once it has started if certain conditions are met
 */

public class PhoneOnlyStopDetector extends FlagHolder {
    /**
     * Lazily created single instance; creation is guarded by the synchronized getInstance.
     */
    private static PhoneOnlyStopDetector instance;

    private final Context context;
    private final Locations recentLocations;

    private final PhoneOnlyStartDetector stopNotifier;
    private final DriveDetectorConfig config;

    /**
     * -1 until the first fix or start; hasRecentGps measures staleness from this stamp.
     */
    private long lastGpsTime = -1;
    /**
     * Compared with each recent location's sp in isTooFast.
     */
    private final float tooFastSpeed = 90;
    /**
     * Accumulated by detectDriveStop across activity readings, clamped at zero and cleared by
     * resetState.
     */
    private float stopScore = 0;

    /**
     * -1 means the score is not in the traffic band; otherwise holds when it first entered it.
     */
    private long rampStartTime = -1; // used in determining fast versus slow stop

    /**
     * Non-null only between notifyAutoStart and notifyAutoStop.
     */
    private PhoneOnlyTrip trip = null;

    private PhoneOnlyStopDetector(Context context) {
        // The application context is kept because this singleton outlives whatever context the
        // caller passes.
        this.context = context.getApplicationContext();
        this.stopNotifier = PhoneOnlyStartDetector.getInstance(context);
        this.config = DriveDetectorConfig.getInstance(context);
        this.recentLocations = new Locations(this.config.recentGpsWindowMs);

        // Runs only when Java assertions are enabled.
        assert (this.config.monitorThreshold <= this.config.startThreshold);
    }

    public synchronized static PhoneOnlyStopDetector getInstance(Context context) {
        if (instance == null)
            instance = new PhoneOnlyStopDetector(context);
        return instance;
    }

    /**
     * The else-if chain means only the first matching reason is reported, so low battery wins over
     * stale GPS.
     */
    public void performInDriveChecks() {
        if (!getEnabled())
            return;
        if (!isDriveActive())
            return;
        if (trip == null) {
            CLog.w("PhoneOnlyStopDetector", "performInDriveChecks: null trip");
            return;
        }

        // Pruned before isTooFast reads the window.
        recentLocations.prune();

        BtAutoManager btAutoMan = BtAutoManager.getInstance(context);
        String btAutoMac = btAutoMan.getConnectedVehicle();
        // Only used in the final log line.
        boolean sameBtAuto = trip.isSameBtAutoMac(btAutoMac);

        if (!BatteryMonitor.get(context).isBatteryOkToRecordDrive(true)) {
            BatteryTuple bt = BatteryMonitor.get(context).read();
            // A missing battery reading is logged as level "-1".
            TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.LOW_BATTERY, (bt != null ? bt.level : "-1") + ""));
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due low battery/power save");
            notifyAutoStop(PhoneOnlyStopReason.LOW_BATTERY);
        } else if (!hasRecentGps()) {
            notifyAutoStop(PhoneOnlyStopReason.NO_LOCATION);
        } else if (LocationUtils.isAirplaneModeOn(context)) {
            CLog.i("PhoneOnlyStopDetector", "inDriveChecks", "stopping drive due to airplane mode");
            notifyAutoStop(PhoneOnlyStopReason.AIRPLANE_MODE);
        } else if (isTooFast()) {
            notifyAutoStop(PhoneOnlyStopReason.TOO_FAST);
        } else if (isStationary()) {
            notifyAutoStop(PhoneOnlyStopReason.DISTANCE);
        } else {
            CLog.di("PhoneOnlyStopDetector", "inDriveChecks", "recently received location or drive recently started. BtAuto=" + sameBtAuto);
        }
    }

    /**
     * With stopIfNoLocationMs 60000, a fix 45 s ago returns true; one 75 s ago logs "75s" and
     * returns false.
     */
    private boolean hasRecentGps() {
        if (this.config.stopIfNoLocationMs <= 0) {
            // disabled
            return true;
        }

        long now = Clock.now();
        long msFromLastGps = now - lastGpsTime;
        if (msFromLastGps < this.config.stopIfNoLocationMs) {
            return true;
        }
        CLog.i("PhoneOnlyStopDetector", "receivedRecentGps: no location for " + msFromLastGps / 1000 + "s so stopping drive");
        return false;
    }

    /**
     * Needs more than three fixes and a streak of four readings above tooFastSpeed; speeds
     * 95,95,80,95,95,95,95 reset at 80 and return true on the last.
     */
    private boolean isTooFast() {
        if (recentLocations.size() <= 3) {
            return false;
        }

        int count = 0;
        for (Location loc : recentLocations.get()) {
            if (loc.sp > tooFastSpeed) {
                count++;
                if (count > 3) {
                    CLog.i("PhoneOnlyStopDetector", "airplaneSpeedCount= " + count + " - stopping");
                    return true;
                }
            } else {
                count = 0;
            }
        }

        return false;
    }

    private boolean isStationary() {
        // A non-positive distance disables the stationary stop.
        if (config.stopIfRecentDistanceMeters <= 0) {
            return false;
        }
        if (trip == null) {
            return false;
        }
        return trip.isStationary(config);
    }

    public boolean isDriveActive() {
        if (trip == null) {
            return false;
        }
        // A trip that already has a stopReason counts as inactive.
        return trip.stopReason == null;
    }

    public void onLocation(@NonNull Location loc) {
        if (!getEnabled())
            return;
        // Stamped even with no trip, so the time reflects the latest fix received.
        lastGpsTime = Clock.now();
        recentLocations.add(loc);
        forwardLocation(loc);
    }

    public void onUserActivity(UserActivity tuple) {
        if (!getEnabled()) {
            return;
        }
        recentLocations.prune();
        // Null or empty activity input is logged and ignored, though the window was already
        // pruned.
        if (tuple == null || tuple.activities == null || tuple.activities.size() == 0) {
            CLog.i("PhoneOnlyStopDetector", "No activites in tuple, ignoring");
        } else {
            processUserActivity(tuple);
        }
    }

    private void forwardLocation(Location location) {
        if (trip != null && location != null) {
            trip.addLocation(location);
        }
    }

    private void processUserActivity(@NonNull UserActivity activity) {
        if (trip == null) {
            return;
        }
        int isDriveStop = detectDriveStop(activity);
        // A stop score of 2 is ignored while TelematicsManager reports a driving transition; in
        // that case a top IN_VEHICLE reading still refreshes lastDrivingActivityTs.
        if (isDriveStop == 2 && !TelematicsManager.isEnteredDrivingTransition()) {
            CLog.i("PhoneOnlyStopDetector", "processNewUserActivityInput: stopping");

            notifyAutoStop(PhoneOnlyStopReason.USER_ACTIVITY);
        } else if (activity.maxType == DetectedActivityType.IN_VEHICLE) {
            // if vehicle is the top activity, update
            trip.lastDrivingActivityTs = Clock.now();
        }
    }

    /**
     * With no trip it returns at once; an already stopped trip is not recorded again but still
     * gets a stop broadcast and is dropped.
     */
    private void notifyAutoStop(PhoneOnlyStopReason reason) {
        if (trip == null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: no known trip");
            return;
        } else if (trip.stopReason != null) {
            CLog.e("PhoneOnlyStopDetector", "notifyAutoStop: existing trip already stopped");
        } else {
            PhoneOnlyStartDetector startDetector = PhoneOnlyStartDetector.getInstance(context);
            startDetector.recordTrip(trip, reason);
        }
        // Reads trip.phantom before the trip is cleared below.
        StartStopTuple tuple = StartStopTuple.getAutomaticStop(this.trip.phantom, reason);
        broadcastStartStop(tuple);
        this.trip = null;
    }

    /**
     * When disabled or trip recording is off, nothing is broadcast and no trip is created.
     */
    public void notifyAutoStart(PhoneOnlyStartReason reason) {
        if (!getEnabled())
            return;
        if (!BgTripUtils.isTripRecordingEnabled(context)) {
            CLog.w("PhoneOnlyStopDetector", "notifyAutoStart: trip recording disabled " + reason);
            return;
        }
        StartStopTuple tuple = StartStopTuple.getAutomaticStart(reason);
        // The broadcast runs stop(), which clears the location window, so the new trip starts with
        // an empty window.
        broadcastStartStop(tuple);

        // start trip internally
        lastGpsTime = Clock.now();
        ConnectionManager connMan = ConnectionManager.get(context);
        String bssid = connMan.getWiFiBssid();
        BtAutoManager btMan = BtAutoManager.getInstance(context);
        String btAutoMac = btMan.getConnectedVehicle();
        // Refreshing lastGpsTime above gives the new trip a full stopIfNoLocationMs before
        // NO_LOCATION can fire.
        trip = new PhoneOnlyTrip(reason, bssid, btAutoMac);
    }

    private void broadcastStartStop(StartStopTuple tuple) {
        // Every start and stop resets scoring state, clears recent locations and resets the start
        // detector.
        this.stop("START_STOP");

        Intent broadcast = new Intent("com.talvario.action.START_STOP_CHANGE");
        broadcast.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);

        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Computes whether the drive has stopped. If stopping, returns 2.
     * If ambiguous, returns 1.
     * If driving, return 0
     */
    private int detectDriveStop(UserActivity next) {
        // Starts at 100 minus in-vehicle confidence, less endBias; with confidence 20 and endBias
        // 10 that is 70. A STILL top activity at 80 against stillThreshold 60 and stillUpWeight
        // 0.5 adds 10, giving 80. IN_VEHICLE or other top types add nothing more.
        float travelPoints = 100 - next.inVehicleConfidence;
        travelPoints -= config.endBias;

        DetectedActivityType maxActivity = next.maxType;
        float maxConfidence = next.maxConfidence;

        if (maxActivity == DetectedActivityType.STILL) {
            if (maxConfidence >= config.stillThreshold) {
                travelPoints += (maxConfidence - config.stillThreshold) * config.stillUpWeight;
            } else {
                travelPoints += (config.stillThreshold - maxConfidence) * config.stillDownWeight;
            }
        } else if (maxActivity == DetectedActivityType.ON_FOOT)
            travelPoints += maxConfidence * config.onFootWeight;
        else if (maxActivity == DetectedActivityType.ON_BICYCLE)
            travelPoints += maxConfidence * config.onBicycleWeight;
        else if (maxActivity == DetectedActivityType.TILTING)
            travelPoints += maxConfidence * config.tiltingWeight;
        else if (maxActivity == DetectedActivityType.UNKNOWN)
            travelPoints += maxConfidence * config.unknownWeight;
        stopScore += travelPoints;

        // Clamped so a run of strong in-vehicle readings cannot build a deficit that delays a
        // later stop.
        if (stopScore < 0) {
            stopScore = 0;
        }

        long now = Clock.now();

        // Three bands: at endThreshold a stop is decided, at trafficThreshold the result is
        // ambiguous and the ramp timer starts, below it the drive continues and the timer clears.
        if (stopScore >= config.endThreshold) {
            // A score that spent longer than trafficRampThreshold in the traffic band is treated
            // as possible traffic and confirmed by GPS speed; a missing or quick ramp stops at
            // once.
            if (rampStartTime != -1 && now - rampStartTime > config.trafficRampThreshold) {
                // traffic stop
                int stop = checkAverageSpeed(config.trafficGpsSpeedThreshold, config.trafficGpsNonzeroCount, 0);
                if (stop == 2)
                    return 2;
                CLog.i("PhoneOnlyStopDetector", "detectDriveStop: in traffic");
                // Traffic with enough moving speed clears the score so scoring restarts from zero.
                resetState();
                return 0;
            } else {
                // fast stop
                CLog.i("PhoneOnlyStopDetector", "detectDriveStop: fast s_stop ramp up in " + (now - rampStartTime) + " (ms)");
                return 2;
            }
        } else if (stopScore >= config.trafficThreshold) {
            // delay here
            if (rampStartTime == -1) {
                rampStartTime = now;
            }
            return 1;
        } else {
            // driving
            rampStartTime = -1;
            return 0;
        }
    }

    /**
     * Averages only fixes with nonzero sp. It returns 2 when fewer than minGps are nonzero or the
     * average is below threshold, otherwise 0; the reason is logged only when the result differs
     * from log. Speeds 0,5,7,0 with minGps 2 and threshold 6 average 6 and return 0. With minGps 0
     * and no moving fixes, 0/0 gives NaN, the comparison fails and 2 is returned.
     */
    private int checkAverageSpeed(float threshold, int minGps, int log) {
        int total = recentLocations.size();
        int nonzero = 0;
        float gpsSpeed = 0;
        for (Location loc : recentLocations.get()) {
            if (loc.sp != 0.0) {
                nonzero++;
                gpsSpeed += loc.sp;
            }
        }
        String reason = "";
        int res = 0;
        if (nonzero < minGps) {
            res = 2;
            reason = "nonz: " + nonzero + "/" + total;
        } else {
            float avgSpeed = gpsSpeed / nonzero;
            reason = "nona: " + avgSpeed + " " + gpsSpeed + " " + nonzero + " " + total;
            if (avgSpeed >= threshold) {
                res = 0;
            } else {
                res = 2;
            }
        }

        if (log != res) {
            CLog.i("PhoneOnlyStopDetector", reason);
        }

        return res;
    }

    /**
     * Clears scoring and the location window but leaves the trip itself untouched.
     */
    void stop(@NonNull  String reason) {
        logEvent(reason);
        resetState();
        recentLocations.clear();
    }

    private void logEvent(@NonNull String reason) {
        // Passes this class's tag and the reason to the start detector's reset.
        stopNotifier.reset("PhoneOnlyStopDetector", reason);
    }

    private void resetState() {
        stopScore = 0;
        rampStartTime = -1;
    }
}
