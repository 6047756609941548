/*
 * Decides when a drive starts and stops by combining activity-recognition samples, GPS tuples and
 * network locations. Before a drive, activity samples build driveScore, which can start a drive or
 * ask for a GPS or location burst. A network fix that jumps more than 250 m from the previous one
 * also requests a burst, and GPS samples from a burst start a drive when their average nonzero
 * speed is high enough. Starts pass through notifyAutoStart and startDelayTask, and
 * onRecordingLevelChanged creates the Trip when the level becomes HIGH. During a drive, activity
 * feeds stillScore and a self-reposting check task tests for lost location, airplane mode, very
 * high speed or standing still. A stopped short trip may be marked phantom, and new start signals
 * near its end are then suppressed for minPhantomTimeMs; resetDetectors clears the shared scores,
 * net fix and location window but keeps the trip.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.google.gson.Gson;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

/**
 * A DriveDetector that depends on the Google Play Services activity detection API.
 */
class DriveDetectorGooglePlay extends BaseDriveDetector {
    private static final String TAG = "DriveDetectorGooglePlay";
    /**
     * Compared with tuple.sp in airplaneSpeedDetected and classifyGpsSamples; in both, more than 3
     * samples above it counts as airplane travel.
     */
    private final float airplaneSpeedThreshold = 90;
    /**
     * Delay between runs of inDriveChecksTask. startDelayTask posts it, and the task reposts
     * itself while every check passes.
     */
    private final long checkIntervalMs = 60000;
    private final long stopCheckIntervalMs = 60000;

    /**
     * Written to the outer startReason before a Trip is built, and copied by the Trip constructor.
     * MOCK marks trips built by addMockPhantom, which computePhantom always treats as phantom when
     * phantom detection is on.
     */
    private enum StartReason {
        NETLOC,
        GPS_SPEED,
        USER_ACTIVITY,
        MOCK
    }

    /**
     * Recorded by Trip.stop. TOO_SLOW_QUICK_STOP also makes any trip shorter than 10 minutes
     * phantom in computePhantom.
     */
    private enum StopReason {
        NO_LOCATION,
        AIRPLANE_MODE,
        TOO_SLOW_QUICK_STOP,
        TOO_FAST,
        DISTANCE,
        USER_ACTIVITY
    }

    /**
     * Immutable snapshot of a LocationTuple, used for both GPS and network points. Both distance
     * methods return metres from Location.distanceBetween.
     */
    private class NetLocation {
        public final double lat, lon, acc;
        public final long ts;
        public final float sp; // speed

        public NetLocation(LocationTuple tuple) {
            lat = tuple.lat;
            lon = tuple.lon;
            acc = tuple.acc;
            ts = tuple.ts;
            sp = tuple.sp;
        }

        /**
         * Same distance calculation as distanceTo2, but against a raw tuple; processLocation uses
         * it to compare a new GPS fix with a phantom trip's end.
         */
        public float distanceTo3(LocationTuple tuple) {
            float[] results = new float[1];
            Location.distanceBetween(lat, lon, tuple.lat, tuple.lon, results);
            return results[0];
        }

        public float distanceTo2(NetLocation otherPt) {
            float[] results = new float[1];
            Location.distanceBetween(this.lat, this.lon, otherPt.lat, otherPt.lon, results);
            return results[0];
        }

        @Override
        public String toString() {
            return "LatLng{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    ", acc=" + acc +
                    ", sp=" + sp +
                    ", ts=" + ts +
                    '}';
        }
    }

    /**
     * One per recorded drive, or one per mock phantom. It stays in the outer trip field after
     * stopping, so later start signals can be compared with where it ended. It is active exactly
     * while stopReason is null.
     */
    private class Trip {
        final StartReason startReason;
        StopReason stopReason;
        final long startTime;
        long endTime;
        long lastUserActivityTs; // timestamp of the last activity to declare we are still in a vehicle

        int gpsCount; // number of samples in the gps
        NetLocation gpsStartPosition; // location at the start of the trip
        NetLocation gpsEndPosition; // location at the end of the trip
        int netlocCount; // number of samples in the netloc
        NetLocation netlocStartPosition; // location at the start of the trip
        NetLocation netlocEndPosition; // location at the end of the trip

        /**
         * Only points with accuracy up to 100 are added, and each is dropped once it is more than
         * 600000 ms older than the newest point; isStationary reads this.
         */
        final Deque<NetLocation> recentPoints; // accurate coords of the last 10min of data, including GPS/NETLOC

        float maxSpeed; // maximal speed
        float maxDistance; // maximal distance from start of trip (approximate)
        boolean phantom; // was this a phantom trip?
        /**
         * Counts on-foot activity samples that scoreStop ignored because the last GPS speed was
         * above ignoreWalkSpeed.
         */
        int ignoredWalkCount;

        /**
         * startReason comes from the outer field at construction time. Callers therefore set it
         * first: onRecordingLevelChanged restores the pending reason, and addMockPhantom sets
         * MOCK.
         */
        Trip() {
            recentPoints = new ArrayDeque<>();
            maxSpeed = 0f;
            maxDistance = 0f;
            ignoredWalkCount = 0;
            startTime = timestampSource.now();
            startReason = DriveDetectorGooglePlay.this.startReason;
        }

        /**
         * Does nothing once the trip is stopped. The first fix becomes the start. maxDistance is
         * the farthest straight-line distance from that start, not the path length, so a 2 km
         * drive out and back gives about 2000 m even though the end is at the start.
         */
        void addGpsTuple(LocationTuple tuple) {
            if (!isActive() || tuple == null) {
                return;
            }

            gpsCount++;
            NetLocation pt = new NetLocation(tuple);
            if (gpsStartPosition == null) {
                gpsStartPosition = pt;
            } else {
                float distance = gpsStartPosition.distanceTo2(pt);
                if (distance > maxDistance) {
                    maxDistance = distance;
                }
            }
            gpsEndPosition = pt;
            if (tuple.sp > maxSpeed) {
                maxSpeed = tuple.sp;
            }
            recordRecentPoint(pt);
        }

        /**
         * Network points set the start, end and recent points but never change maxDistance or
         * maxSpeed, which stay GPS-only.
         */
        void addNetlocTuple(LocationTuple tuple) {
            if (!isActive() || tuple == null) {
                return;
            }

            netlocCount++;
            NetLocation pt = new NetLocation(tuple);
            if (netlocStartPosition == null) {
                netlocStartPosition = pt;
            }
            netlocEndPosition = pt;
            recordRecentPoint(pt);
        }

        /**
         * Same as addNetlocTuple but takes an existing snapshot; addMockPhantom passes
         * lastNetLocation through here.
         */
        void addNetlocPoint(NetLocation netLocation) {
            if (!isActive() || netLocation == null) {
                return;
            }
            netlocCount++;
            if (netlocStartPosition == null) {
                netlocStartPosition = netLocation;
            }
            netlocEndPosition = netLocation;
            recordRecentPoint(netlocEndPosition);
        }

        void recordRecentPoint(NetLocation pt) {
            // Inaccurate fixes (acc > 100) would make stationary checks unreliable, so they are
            // not kept.
            if (pt.acc > 100) {
                return;
            }

            recentPoints.add(pt);

            // expire the older points
            long thres = pt.ts - 600000;

            // Expiry is measured from the new point's timestamp, not the clock. A point at
            // ts=1000000 gives thres=400000, so head entries older than that are removed. The loop
            // stops at the first head that is still recent, so it relies on points arriving in
            // ascending ts order.
            while (!recentPoints.isEmpty() &&
                    recentPoints.getFirst().ts < thres) {
                recentPoints.removeFirst();
            }
        }

        boolean isActive() {
            return stopReason == null;
        }

        /**
         * stopReason must be set before computePhantom runs, because computePhantom reads it.
         * Callers check isActive first (notifyAutoStop does), or stop a fresh trip
         * (addMockPhantom).
         */
        void stop(StopReason reason) {
            endTime = timestampSource.now();
            stopReason = reason;
            phantom = computePhantom();
        }

        /**
         * Checks run in order and the first match wins. Apart from MOCK, only trips shorter than
         * 600000 ms can be phantom. Example: an 8-minute trip with gpsCount 40 and maxDistance 180
         * under stopRecentDistanceM 250 is phantom by distance. The speed test needs more than 30
         * GPS fixes.
         */
        boolean computePhantom() {
            if (!config.usePhantomDetection) {
                return false;
            } else if (startReason == StartReason.MOCK) {
                return true;
            } else if (endTime - startTime < 600000) { // less than 10min
                if (gpsCount <= 1) {
                    CLog.i(TAG, "phantom: gpsCount=" + gpsCount);
                    return true;
                } else if (stopReason == StopReason.TOO_SLOW_QUICK_STOP) {
                    CLog.i(TAG, "phantom: quick stop");
                    return true;
                } else if (config.stopRecentDistanceM > 0 &&
                        maxDistance < config.stopRecentDistanceM) {
                    CLog.i(TAG, "phantom: distance=" + maxDistance);
                    return true;
                } else if (config.stopSpeedThreshold > 0 &&
                        gpsCount > 30 &&
                        maxSpeed < config.stopSpeedThreshold) {
                    CLog.i(TAG, "phantom: maxSpeed=" + maxSpeed);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns false, meaning the phone seems not to have moved, only when all of these hold:
         * the trip end and lastNetLocation both have accuracy up to 100, lastNetLocation is under
         * 3 minutes old, their timestamps differ, and they are at most minPhantomDistance apart.
         * Example: an accurate end point, a net fix 2 minutes old and 60 m away, and a 100 m limit
         * give false. It reads the outer trip field, which is this same object at its call site.
         */
        boolean isClearOfPhantom(long now) {
            if (trip.gpsEndPosition == null && trip.netlocEndPosition == null) {
                return true;
            }

            NetLocation endpoint = trip.gpsEndPosition;
            if (endpoint == null) {
                endpoint = trip.netlocEndPosition;
            }

            if (endpoint.acc > 100) {
                return true;
            } else if (lastNetLocation == null ||
                    now - lastNetLocation.ts > 3 * 60000) {
                return true;
            } else if (lastNetLocation.acc > 100) {
                return true;
            } else if (endpoint.ts == lastNetLocation.ts) {
                return true;
            }

            float distance = endpoint.distanceTo2(lastNetLocation);
            return distance > config.minPhantomDistance;
        }

        @Override
        public String toString() {
            return "Trip{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", lastUserActivityDetectedDrivingAtTs=" + lastUserActivityTs +
                    ", gpsCount=" + gpsCount +
                    ", gpsStartPosition=" + gpsStartPosition +
                    ", gpsEndPosition=" + gpsEndPosition +
                    ", netlocCount=" + netlocCount +
                    ", netlocStartPosition=" + netlocStartPosition +
                    ", netlocEndPosition=" + netlocEndPosition +
                    ", startReason=" + startReason +
                    ", stopReason=" + stopReason +
                    ", maxSpeed=" + maxSpeed +
                    ", phantom=" + phantom +
                    '}';
        }

        /**
         * determines whether the trip is stationary (has not travelled more than stopRecentDistanceM over the
         * last 5 minutes)
         */
        boolean isStationary() {
            // A stopped trip counts as stationary.
            if (!isActive()) {
                return true;
            }
            if (recentPoints.size() <= 1) {
                // if only one sample, that's too little data to tell, so assume not-stationary
                return false;
            }
            // Trips younger than 5 minutes are never stationary, so a drive that has just started
            // cannot stop here.
            long duration = durationMs();

            if (duration < 300000) {
                return false;
            }

            // Walks from newest to oldest, measuring each point against the newest one. Any point
            // farther than stopRecentDistanceM means moving. The loop ends after the first point
            // more than 5 minutes older than the newest, and that point is checked too. If the
            // stored points span less than 5 minutes, the loop simply runs out and the result is
            // still true.
            final NetLocation current = recentPoints.getLast();
            double maxD = 0;
            final Iterator<NetLocation> iter = recentPoints.descendingIterator();
            while (iter.hasNext()) {
                final NetLocation pt = iter.next();
                double distance = pt.distanceTo2(current);
                if (distance > config.stopRecentDistanceM) {
                    // found a point that exceeds distance threshold, so is not stationary
                    return false;
                }
                if (distance > maxD) {
                    maxD = distance;
                }
                if (current.ts - pt.ts > 300000) {
                    // found a sample in the timespan of interest
                    break;
                }
            }
            CLog.i(TAG, "isStationary: maxD=" + maxD);
            return true;
        }

        long durationMs() {
            return timestampSource.now() - startTime;
        }
    }

    private final DriveStateListener stateListener;
    /**
     * Replaced as a whole by loadConfig. Its fields are final, so the values change only when the
     * object is replaced.
     */
    private DriveConfig config;
    private final DutyStatus dutyStatus;

    // GPS
    private Trip trip;
    /**
     * Latest network fix seen while no drive is active; addNetLocation uses it to measure jumps,
     * and resetDetectors clears it.
     */
    private NetLocation lastNetLocation;
    /**
     * Pending reason for the next start. resetStartState clears it, so onRecordingLevelChanged
     * saves it across resetDetectors.
     */
    private StartReason startReason; // details about the start


    // activity-based start detector
    private float driveScore = 0;
    /**
     * Goes up on each activity sample whose most probable code is 0 and down on any other, never
     * below 0; scoreActivity needs it to reach minInVehicleCount before it starts a drive.
     */
    private int inVehicleCount = 0;

    /**
     * Checks run in order and the first match stops the drive. Stopping ends the chain because the
     * task is not reposted. removeCallbacks before postDelayed keeps at most one pending run, even
     * if the task was also posted elsewhere.
     */
    private Runnable inDriveChecksTask = new Runnable() {
        @Override
        public void run() {
            if (isDriveActive()) {
                if (!hasRecentGps()) {
                    notifyAutoStop(StopReason.NO_LOCATION);
                } else if (BaseDriveDetector.isAirplaneModeOn(context)) {
                    CLog.i(TAG,"inDriveChecks: stopping drive due to airplane mode");
                    notifyAutoStop(StopReason.AIRPLANE_MODE);
                } else if (airplaneSpeedDetected()) {
                    notifyAutoStop(StopReason.TOO_FAST);
                } else if (isStationaryTrip()) {
                    notifyAutoStop(StopReason.DISTANCE);
                } else {
                    handler.removeCallbacks(inDriveChecksTask);
                    handler.postDelayed(inDriveChecksTask, checkIntervalMs);
                }
            }
        }
    };

    /**
     * Flipped after each ambiguous start score, so requests alternate between a GPS burst and a
     * location burst, starting with GPS after every reset.
     */
    private boolean preferGpsBurst = true; // this will be alternated if we ever get ambiguous activities
    /**
     * Accumulated by scoreStop during a drive and never negative; resetStopState sets it to 0.
     */
    private float stillScore = 0;

    /**
     * Set when stillScore first enters the band between trafficScoreThreshold and stillScoreEnd.
     * Comparing it with trafficRampThreshold separates a quick stop from a slow build-up that may
     * be traffic.
     */
    private long rampStartMs = -1; // time the still score first reached the traffic threshold, -1 if not

    /**
     * Timestamp of the previous activity tuple; addUserActivity updates it only for tuples that
     * contain activities.
     */
    private long lastActivityTs = 0;

    public DriveDetectorGooglePlay(Context aContext,
                            Handler handler,
                            TimestampSource timestampSource,
                            FilterEngineIF filterEngine,
                            Gson gson,
                            GpsBurstEvaluator gpsBurstEvaluator,
                            UserActivityDetector userActivityDetector,
                            DutyStatus dutyStatus,
                            DriveStateListener stateListener) {
        // loadConfig must run after super, since it reads the preferences field set up by the base
        // class.
        super(aContext, handler, timestampSource, filterEngine, gson, gpsBurstEvaluator, userActivityDetector);
        this.stateListener = stateListener;
        this.dutyStatus = dutyStatus;
        loadConfig();

        // Runs only when assertions are enabled. scoreActivity assumes the start-monitor threshold
        // is not above the high score, so rising scores pass through the ambiguous band before
        // starting.
        assert config.startMonitorScoreThreshold <= config.inVehicleHighScore;
    }

    private DriveConfig readConfig(SharedPreferences prefs) {
        // Arguments are positional and must match the DriveConfig constructor order exactly. Many
        // neighbours share a type, so swapping two floats would still compile and silently mix up
        // the thresholds. Each value comes from its preference key, with the literal as the
        // fallback.
        return new DriveConfig(
                AppConfiguration.getPreferenceAsFloat(prefs, 60.0F, "drive_detector_s_thr_s", "60"),
                AppConfiguration.getPreferenceAsFloat(prefs, 30.0F, "drive_detector_b_s", "30"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 1, "drive_detector_c_min_in_vehicle", "1"),
                AppConfiguration.getPreferenceAsFloat(prefs, 30.0F, "drive_detector_startmonitor_s_thr", "30"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 120000,
                        "drive_detector_startmonitor_timeout_key", "120000"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 1000,
                        "drive_detector_startmonitor_gps_intersample_time", "1000"),
                AppConfiguration.getPreferenceAsLong(prefs, 30000L, "drive_detector_startmonitor_gps_checkdur",
                        "30000"),
                AppConfiguration.getPreferenceAsFloat(prefs, 3.0F, "drive_detector_startmonitor_gpsspd_spd_thr",
                        "3"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 3,
                        "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
                AppConfiguration.getPreferenceAsFloat(prefs, 150.0F, "drive_detector_s_thr_e", "150"),
                AppConfiguration.getPreferenceAsFloat(prefs, 90.0F, "drive_detector_b_e", "90"),
                AppConfiguration.getPreferenceAsFloat(prefs, 0.5F, "drive_detector_w_still_u", "0.5"),
                AppConfiguration.getPreferenceAsFloat(prefs, 90.0F, "drive_detector_z_still", "90"),
                AppConfiguration.getPreferenceAsFloat(prefs, -0.1F, "drive_detector_w_still_d", "-0.1"),
                AppConfiguration.getPreferenceAsFloat(prefs, 0.8F, "drive_detector_w_on_foot", "0.8"),
                AppConfiguration.getPreferenceAsFloat(prefs, 0.2F, "drive_detector_w_on_bicycle", "0.2"),
                AppConfiguration.getPreferenceAsFloat(prefs, 0.1F, "drive_detector_w_tilting", "0.1"),
                AppConfiguration.getPreferenceAsFloat(prefs, 0.2F, "drive_detector_w_unknown", "0.2"),
                AppConfiguration.getPreferenceAsFloat(prefs, 50.0F, "drive_detector_trafficmonitor_s_thr", "50"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 25000,
                        "drive_detector_trafficmonitor_ramp_thr", "25000"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 2000,
                        "drive_detector_trafficmonitor_gps_intersample_time", "2000"),
                AppConfiguration.getPreferenceAsLong(prefs, 20000L, "drive_detector_trafficmonitor_gps_checkdur",
                        "20000"),
                AppConfiguration.getPreferenceAsFloat(prefs, 2.0F, "drive_detector_trafficmonitor_gpsspd_thr",
                        "2"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 3,
                        "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3"),
                AppConfiguration.getPreferenceAsLong(prefs, 300000L, "drive_detector_recent_gps_window_ms",
                        "300000"),
                AppConfiguration.getPreferenceAsLong(prefs, 300000L, "drive_detector_periodic_check_ms", "300000"),
                AppConfiguration.getPreferenceAsLong(prefs, 299000L, "drive_detector_assume_still_after_ms",
                        "299000"),
                AppConfiguration.getPreferenceAsLong(prefs, 300000L, "drive_detector_stop_if_no_location_ms_key",
                        "300000"),
                AppConfiguration.getPreferenceAsLong(prefs, 180000L,
                        "drive_detector_in_drive_activity_check_ms_key", "180000"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 250,
                        "drive_detector_stop_if_recent_distance_less_than_x_meters", "250"),
                AppConfiguration.getPreferenceAsPositiveInteger(prefs, 120, "netloc_override_delay_sec", "120"),
                AppConfiguration.getBooleanPreference(prefs, "use_netloc_override",
                        AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),
                AppConfiguration.getBooleanPreference(prefs, "distance_wifi_trip_start_suppression",
                        AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                AppConfiguration.getPreferenceAsFloat(prefs, 1.0F, "drive_detector_stop_if_speed_less_than", "1"),
                AppConfiguration.getPreferenceAsFloat(prefs, 100.0F, "drive_detector_min_distance_from_phantom",
                        "100"),
                AppConfiguration.getPreferenceAsLong(prefs, 1800000L, "drive_detector_min_time_since_phantom",
                        "1800000"),
                AppConfiguration.getBooleanPreference(prefs, "drive_detector_use_phantom_detection",
                        AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                AppConfiguration.getBooleanPreference(prefs, "drive_detector_allow_mock_phantoms",
                        AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                AppConfiguration.getPreferenceAsFloat(prefs, 11.0F, "drive_detector_ignore_walk_speed", "11"));
    }

    @Override
    public synchronized void loadConfig() {
        // Builds a fresh DriveConfig from the current preferences instead of editing fields.
        config = readConfig(preferences);
    }

    /**
     * Immutable settings bundle read by every scoring and check method; all fields are set once
     * from readConfig.
     */
    private class DriveConfig {
        // start configuration
        final float inVehicleHighScore;
        final float inVehicleOffset;
        final int minInVehicleCount;   // c_min_in_vehicle

        final float startMonitorScoreThreshold;
        final int startMonitorTimeoutMs;
        final int gpsIntersampleMs;
        final long gpsCheckDurationMs;
        final float startGpsSpeedThreshold;
        final int startMinNonzeroSpeeds;

        // stop configuration
        final float stillScoreEnd;
        final float stillScoreBase;
        final float stillUpWeight;
        final float stillThreshold;
        final float stillDownWeight;
        final float onFootWeight;
        final float bicycleWeight;
        final float tiltingWeight;
        final float unknownWeight;
        final float trafficScoreThreshold;
        final int trafficRampThreshold;
        final int trafficIntersampleMs;
        final long trafficCheckDurationMs;
        final float trafficSpeedThreshold;
        final int trafficMinNonzeroSpeeds;

        // global config
        final long recentGpsWindowMs;
        final long periodicCheckMs;
        final long assumeStillAfterMs;
        final long stopIfNoLocationMs;
        final long inDriveActivityCheckMs;
        /**
         * Zero or less turns off both isStationaryTrip and the phantom distance test.
         */
        final float stopRecentDistanceM; // stops active trip if we have not travelled this far recently
        /**
         * Read from "netloc_override_delay_sec", default 120.
         */
        final int netlocOverrideDelaySec;
        final boolean tripStartSuppression;
        final boolean useNetlocOverride;
        /**
         * Also gates the quick-stop median check in processLocation and the phantom max-speed
         * test.
         */
        final float stopSpeedThreshold; // 0 to omit
        final float minPhantomDistance;
        final long minPhantomTimeMs;
        final boolean usePhantomDetection;
        final boolean allowMockPhantoms;
        final float ignoreWalkSpeed;

        private DriveConfig(float inVehicleHighScore,
                            float inVehicleOffset,
                            int minInVehicleCount,
                            float startMonitorScoreThreshold,
                            int startMonitorTimeoutMs,
                            int gpsIntersampleMs,
                            long gpsCheckDurationMs,
                            float startGpsSpeedThreshold,
                            int startMinNonzeroSpeeds,
                            float stillScoreEnd,
                            float stillScoreBase,
                            float stillUpWeight,
                            float stillThreshold,
                            float stillDownWeight,
                            float onFootWeight,
                            float bicycleWeight,
                            float tiltingWeight,
                            float unknownWeight,
                            float trafficScoreThreshold,
                            int trafficRampThreshold,
                            int trafficIntersampleMs,
                            long trafficCheckDurationMs,
                            float trafficSpeedThreshold,
                            int trafficMinNonzeroSpeeds,
                            long recentGpsWindowMs,
                            long periodicCheckMs,
                            long assumeStillAfterMs,
                            long stopIfNoLocationMs,
                            long inDriveActivityCheckMs,
                            int stopRecentDistanceM,
                            int netlocOverrideDelaySec,
                            boolean useNetlocOverride,
                            boolean tripStartSuppression,
                            float stopSpeedThreshold,
                            float minPhantomDistance,
                            long minPhantomTimeMs,
                            boolean usePhantomDetection,
                            boolean allowMockPhantoms,
                            float ignoreWalkSpeed) {
            this.inVehicleHighScore = inVehicleHighScore;
            this.inVehicleOffset = inVehicleOffset;
            this.minInVehicleCount = minInVehicleCount;
            this.startMonitorScoreThreshold = startMonitorScoreThreshold;
            this.startMonitorTimeoutMs = startMonitorTimeoutMs;
            this.gpsIntersampleMs = gpsIntersampleMs;
            this.gpsCheckDurationMs = gpsCheckDurationMs;
            this.startGpsSpeedThreshold = startGpsSpeedThreshold;
            this.startMinNonzeroSpeeds = startMinNonzeroSpeeds;
            this.stillScoreEnd = stillScoreEnd;
            this.stillScoreBase = stillScoreBase;
            this.stillUpWeight = stillUpWeight;
            this.stillThreshold = stillThreshold;
            this.stillDownWeight = stillDownWeight;
            this.onFootWeight = onFootWeight;
            this.bicycleWeight = bicycleWeight;
            this.tiltingWeight = tiltingWeight;
            this.unknownWeight = unknownWeight;
            this.trafficScoreThreshold = trafficScoreThreshold;
            this.trafficRampThreshold = trafficRampThreshold;
            this.trafficIntersampleMs = trafficIntersampleMs;
            this.trafficCheckDurationMs = trafficCheckDurationMs;
            this.trafficSpeedThreshold = trafficSpeedThreshold;
            this.trafficMinNonzeroSpeeds = trafficMinNonzeroSpeeds;
            this.recentGpsWindowMs = recentGpsWindowMs;
            this.periodicCheckMs = periodicCheckMs;
            this.assumeStillAfterMs = assumeStillAfterMs;
            this.stopIfNoLocationMs = stopIfNoLocationMs;
            this.inDriveActivityCheckMs = inDriveActivityCheckMs;
            this.stopRecentDistanceM = stopRecentDistanceM;
            this.netlocOverrideDelaySec = netlocOverrideDelaySec;
            this.useNetlocOverride = useNetlocOverride;
            this.tripStartSuppression = tripStartSuppression;
            this.stopSpeedThreshold = stopSpeedThreshold;
            this.minPhantomDistance = minPhantomDistance;
            this.minPhantomTimeMs = minPhantomTimeMs;
            this.usePhantomDetection = usePhantomDetection;
            this.allowMockPhantoms = allowMockPhantoms;
            this.ignoreWalkSpeed = ignoreWalkSpeed;
        }
    }

    @Override
    public void trimRecentLocations() {
        // trim the aging gps tuples
        long recentGpsCutoff = timestampSource.now() - config.recentGpsWindowMs;
        removeOlderThan(recentLocations, recentGpsCutoff);
    }

    private boolean hasRecentGps() {
        // see if we have received a location recently
        if (config.stopIfNoLocationMs > 0) {
            // lastLocationTs is set on every non-null GPS tuple and on each recording level
            // change, so a new trip starts with a full window. Example: with 300000 ms, a last fix
            // at t=0 and a check at t=300000 returns false because the test is >=. A value of 0
            // turns the check off.
            long duration = timestampSource.now() - lastLocationTs;
            if (duration >= config.stopIfNoLocationMs) {
                CLog.i(TAG, "receivedRecentGps: no location for " +
                        duration/1000 + "s so stopping drive");
                return false;
            }
        }
        return true;
    }

    private boolean airplaneSpeedDetected() {
        boolean airplaneMode = false;
        // Needs more than 3 samples and more than 3 above the threshold: 5 samples with 4 above 90
        // return true, and 3 samples never do.
        if (recentLocations.size() > 3) {
            int airplaneSpeedCount = 0;
            for (LocationTuple tuple : recentLocations) {
                if (tuple.sp > airplaneSpeedThreshold) {
                    airplaneSpeedCount++;
                }
            }
            if (airplaneSpeedCount > 3) {
                CLog.i(TAG, "airplaneSpeedCount= " + airplaneSpeedCount  + " - stopping");
                airplaneMode = true;
            }
        }
        return airplaneMode;
    }

    private boolean isStationaryTrip() {
        if (config.stopRecentDistanceM <= 0) {
            return false; // disabled
        }
        // With no trip yet, the answer is not stationary.
        return trip != null ? trip.isStationary() : false;
    }

    @Override
    public boolean isDriveActive() {
        return trip != null && trip.isActive();
    }

    @Override
    public void addLocation(LocationTuple tuple) {
        final long now = timestampSource.now();
        // Trimming first means classification only sees tuples inside the recent window.
        removeOlderThan(recentLocations, now - config.recentGpsWindowMs);

        boolean evaluate = true;
        // A null tuple comes from onGpsBurstComplete and asks for the collected samples to be
        // judged again without adding a fix or touching lastLocationTs.
        if (tuple != null) {
            lastLocationTs = now;
            evaluate = addLocationTuple(recentLocations, tuple);
        } // else: mock
        if (evaluate) {
            processLocation(tuple);
        }
    }

    @Override
    public void addNetLocation(LocationTuple tuple) {
        // Only fixes with accuracy up to 250 are used, and only when the net override is on. A
        // stopped trip ignores the tuple because of its isActive guard.
        if (config.useNetlocOverride && !(tuple.acc > 250)) {
            if (trip != null) {
                trip.addNetlocTuple(tuple);
            }
            if (!isDriveActive()) {
                NetLocation temp = new NetLocation(tuple);
                NetLocation currentNetLocation = lastNetLocation;
                // The new fix replaces lastNetLocation before the checks, so the next comparison
                // is against it even if this one triggers nothing.
                lastNetLocation = temp;

                if (currentNetLocation == null) {
                    CLog.i(TAG, "addNetLocation: only one netloc tuple");
                } else if (lastNetLocation.ts - currentNetLocation.ts > 600000) {
                    CLog.i(TAG, "addNetLocation: existing too old");
                } else if (gpsBurstEvaluator.isGpsEnabled()) {
                    if (trip != null && trip.phantom &&
                            lastNetLocation.ts - trip.endTime < config.minPhantomTimeMs &&
                            trip.startReason == StartReason.NETLOC) {
                        CLog.i(TAG, "addNetLocation: recent netloc phantom");
                    } else {
                        float distance = lastNetLocation.distanceTo2(currentNetLocation);
                        if (distance > 250) {
                            startReason = StartReason.NETLOC;

                            CLog.i(TAG, "processNewNetLocationInput requesting GPS burst netloc distance=" + distance +
                                    " > " + 250.0F);
                            gpsBurstEvaluator.requestLocationBurst();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onGpsBurstComplete() {
        // If GPS is unlikely, a NO_LOCATION mock phantom is recorded before the reset. Otherwise
        // the null location runs processLocation over the samples the burst gathered.
        if (!gpsBurstEvaluator.isGpsLikely()) {
            addMockPhantom(StopReason.NO_LOCATION);
            CLog.i(TAG, "GpsBurstComplete: reset detectors");
            resetDetectors();
        } else {
            addLocation((LocationTuple) null);
        }
    }

    @Override
    public void addUserActivity(UserActivityTuple tuple) {
        final long recentGpsCutoff = timestampSource.now() - config.recentGpsWindowMs;
        removeOlderThan(recentLocations, recentGpsCutoff);
        // Tuples with no activities are dropped without updating lastActivityTs.
        if (tuple.activities.size() == 0) {
            CLog.i(TAG, "No activites in tuple, ignoring");
        } else {
            final long lastTs = timestampSource.now() - lastActivityTs;
            lastActivityTs = tuple.ts;
            processActivity(tuple, lastTs);
        }
    }

    // for starting

    private void processLocation(LocationTuple tuple) {
        if (!isDriveActive()) {
            long now = timestampSource.now();

            // Start suppression applies only with a real tuple near the end of a phantom GPS trip
            // within minPhantomTimeMs, for example within 100 m under the defaults. It clears the
            // start state, including any NETLOC reason.
            if (trip != null && trip.phantom &&
                    now - trip.endTime < config.minPhantomTimeMs &&
                    tuple != null &&
                    trip.gpsEndPosition != null &&
                    trip.gpsEndPosition.distanceTo3(tuple) < config.minPhantomDistance) {
                CLog.i(TAG, "processNewLocationInput: too close to last phantom");
                resetStartState();
                return;
            } else if (classifyGpsSamples(config.startGpsSpeedThreshold, config.startMinNonzeroSpeeds, 2) == 0) {
                CLog.i(TAG, "processNewLocationInput: starting");
                // A start first triggered by a network jump keeps NETLOC, so later phantom checks
                // can tell network-triggered trips apart.
                if (startReason != StartReason.NETLOC) {
                    startReason = StartReason.GPS_SPEED;
                }
                notifyAutoStart();
            } else {
                // A null tuple means a burst finished without enough speed, so that spot is
                // recorded as a quick-stop mock phantom.
                if (tuple == null) {
                    addMockPhantom(StopReason.TOO_SLOW_QUICK_STOP);
                }
                resetStartState();
            }
        } else {
            // received location while trip is active
            if (tuple != null) {
                trip.addGpsTuple(tuple);
            }

            // Runs only with exactly 30 tuples in the window and in the first 5 minutes of a trip.
            // If the oldest and newest tuples are under 50 m apart, the median of the 30 sorted
            // speeds (the average of indices 14 and 15) is tested. Example: a median of 0.6 under
            // a threshold of 1 stops as TOO_SLOW_QUICK_STOP.
            if (config.stopSpeedThreshold > 0 && recentLocations.size() == 30 &&
                    trip.durationMs() < 300000) {
                final float[] speeds = new float[30];
                int i = 0;
                for (LocationTuple aTuple : recentLocations) {
                    speeds[i++] = aTuple.sp;
                }
                float distance = recentLocations.getFirst().distanceTo(recentLocations.getLast());
                if (distance < 50) {
                    Arrays.sort(speeds);
                    float median = (speeds[14] + speeds[15]) / 2;
                    if (median < config.stopSpeedThreshold) { // too slow
                        CLog.i(TAG, "speed-based stop detector: stopping, median speed=" + median);
                        notifyAutoStop(StopReason.TOO_SLOW_QUICK_STOP);
                    }
                } else {
                    CLog.i(TAG, "speed-based stop detector: traveled " + distance + " meters");
                }
            }
        }
    }

    private void processActivity(UserActivityTuple tuple, long lastTs) {
        if (!isDriveActive()) {
            // The score is updated on every sample before any phantom test, so driveScore keeps
            // rising even while a start is being suppressed.
            int result = scoreActivity(tuple, lastTs);

            long now = timestampSource.now();
            // For a start or ambiguous score, a recent phantom whose end has not been left, judged
            // by network fixes, resets the start state instead of starting. The test is skipped
            // when the net override is off.
            if ((result == 0 || result == 1) &&
                    trip != null &&
                    trip.phantom &&
                    (now - trip.endTime) < config.minPhantomTimeMs &&
                    config.useNetlocOverride &&
                    !trip.isClearOfPhantom(now)) {
                // have not moved
                CLog.i(TAG, "processNewUserActivityInput: have not moved");
                resetStartState();
            } else if (result == 0) {
                if (gpsBurstEvaluator.isBurstInProgress()) {
                    // wait for current burst to complete
                    CLog.i(TAG, "processNewUserActivityInput: waiting for GPS burst to finish");
                } else if (!gpsBurstEvaluator.isGpsLikely()) {
                    CLog.i(TAG, "processNewUserActivityInput: GPS unlikely");
                    resetDetectors();
                } else {
                    CLog.i(TAG, "processNewUserActivityInput: starting");
                    startReason = StartReason.USER_ACTIVITY;
                    notifyAutoStart();
                }
            } else if (result == 1) {
                CLog.i(TAG, "processNewUserActivityInput: ambiguous");
                // better to check more
                if (preferGpsBurst) {
                    gpsBurstEvaluator.requestGpsBurst();
                } else {
                    gpsBurstEvaluator.requestLocationBurst();
                }

                // Result 2 reaches none of these branches, so scores are kept as they are.
                preferGpsBurst = !preferGpsBurst;
            }
        } else { // trip is active
            // During a drive only the stop score matters. Code 0 still updates lastUserActivityTs,
            // even on a trip this very sample just stopped.
            if (scoreStop(tuple) == 2) {
                CLog.i(TAG, "processNewUserActivityInput: stopping");
                notifyAutoStop(StopReason.USER_ACTIVITY);
            }
            if (tuple.mostProbableActivity.code == 0) { // in vehicle
                trip.lastUserActivityTs = timestampSource.now();
            }
        }
    }

    /**
     * stopDrive(1) runs even when there is no active trip, so detectors are always reset and a
     * recording change is always requested.
     */
    private void notifyAutoStop(StopReason reason) {
        if (trip == null) {
            CLog.e(TAG, "notifyAutoStop: no known trip");
        } else if (!trip.isActive()) {
            CLog.e(TAG, "notifyAutoStop: existing trip already stopped");
        } else {
            trip.stop(reason);
        }
        stopDrive(1);
    }

    @Override
    void notifyAutoStart() {
        // Each refusal resets the detectors, so scores must build up again from zero before
        // another start attempt.
        if (BaseDriveDetector.isAirplaneModeOn(context)) {
            resetDetectors();
            // ignore startup request due to airplane mode
            CLog.i(TAG, "notifyAutoStart: not starting drive due to airplane mode");
            return;
        }

        if (!gpsBurstEvaluator.isGpsEnabled()) {
            resetDetectors();
            CLog.i(TAG, "notifyAutoStart: not starting drive due to GPS disabled");
            return;
        }

        if (dutyStatus.isOffDuty()) {
            resetDetectors();
            CLog.i(TAG, "notifyAutoStart: not starting drive because off duty");
            return;
        }

        // Sends message 9004 at once; the recording change itself is made 500 ms later by
        // startDelayTask.
        handler.sendEmptyMessage(9004);
        handler.postDelayed(startDelayTask, 500);
    }

    /**
     * Passes 0 to stopDrive, which resets the detectors and requests the recording change, then
     * schedules the first in-drive check after checkIntervalMs.
     */
    private Runnable startDelayTask = new Runnable() {
        @Override
        public void run() {
            stopDrive(0);

            handler.removeCallbacks(inDriveChecksTask);
            handler.postDelayed(inDriveChecksTask, checkIntervalMs);
        }
    };

    @Override
    void stopDrive(int reason) {
        // Reset comes before the state change, so any callback from changeRecordingState sees
        // cleared scores and an empty location window.
        resetDetectors();
        changeRecordingState("DriveDetectorGooglePlay", reason, DriveStartStopMethod.AUTOMATIC);
    }

    @Override
    public void onRecordingLevelChanged(RecordingLevel recordingLevel, DriveStartStopMethod startStopMethod) {
        super.onRecordingLevelChanged(recordingLevel, startStopMethod);

        // clean out old states
        StartReason pendingStart = startReason;
        resetDetectors();

        // Starts the no-location timer now, so hasRecentGps gives a new level a full window.
        lastLocationTs = timestampSource.now();

        // At HIGH the saved reason is restored just long enough for the Trip constructor to copy
        // it, then cleared. At any other level the previous trip is kept for phantom checks.
        if (recordingLevel == RecordingLevel.HIGH) {
            startReason = pendingStart;
            trip = new Trip();
            startReason = null;
        }
    }

    /**
     * Builds a trip that never recorded and stops it at once; the fixes are added before stop,
     * while the trip is still active. A net point is used only if it is under 60 s old and has
     * accuracy below 100. The phantom replaces trip only if it has a position. Both callers reset
     * the start state afterwards, so the MOCK reason does not last.
     */
    private void addMockPhantom(StopReason reason) {
        if (config.allowMockPhantoms) {
            startReason = StartReason.MOCK;
            Trip phantom = new Trip();
            if (recentLocations.size() > 0) {
                phantom.addGpsTuple(recentLocations.getLast());
            }
            if (lastNetLocation != null && phantom.startTime - lastNetLocation.ts < 60000 && lastNetLocation.acc < 100) {
                phantom.addNetlocPoint(lastNetLocation);
            }
            phantom.stop(reason);
            if (phantom.gpsStartPosition != null || phantom.netlocStartPosition != null) {
                trip = phantom;
                CLog.i(TAG, "addMockPhantom " + phantom);
            }
        }
    }

    /**
     * Return the appropriate mode given the user activity
     *
     * @param tuple
     * @param lastActivityTime the time difference between now and the last activity timestamp, in milliseconds
     * @return 0 to start, 1 if ambiguous, 2 if not driving
     */
    private int scoreActivity(UserActivityTuple tuple, long lastActivityTime) {
        // With the defaults (offset 30, high 60, monitor 30), confidences 80 then 75 give scores
        // 50 (result 1) and then 95. At 95 the result is 0 if this sample's code is 0 and
        // inVehicleCount has reached 1. Otherwise it stays 1. The score is floored at 0 but has no
        // cap.
        float incr = tuple.inVehicleConfidence - config.inVehicleOffset;
        final int activityCode = tuple.mostProbableActivity.code;
        if (activityCode == 0) { // in vehicle
            inVehicleCount++;
        } else {
            // decrement, but not below 0
            inVehicleCount--;
            if (inVehicleCount < 0) {
                inVehicleCount = 0;
            }
        }
        driveScore += incr;

        if (driveScore < 0) {
            driveScore = 0;
        }
        int result;
        if (driveScore >= config.inVehicleHighScore) {
            if (activityCode == 0 &&
                    inVehicleCount >= config.minInVehicleCount) {
                result = 0; // need GPS
            } else {
                result = 1; // need more activity samples
            }
        } else if (driveScore >= config.startMonitorScoreThreshold) {
            result = 1; // need more activity samples
        } else {
            result = 2; // not driving
        }
        return result;
    }

    /**
     * Return what user activity is telling us about the drive stopping
     *
     * @param tuple
     * @return 0 if still driving, 1 if possibly stopping, 2 if stopped
     */
    private int scoreStop(UserActivityTuple tuple) {
        // The base part rises as in-vehicle confidence falls. With the default base 90 and
        // confidence 5, it is +5.
        float incr = 100f - tuple.inVehicleConfidence - config.stillScoreBase;
        UserActivity top = tuple.mostProbableActivity;
        final int activityCode = top.code;

        float activityConfidence = top.confidence;

        final int result;
        // On-foot codes are ignored when the last GPS fix is under 30 s old and faster than
        // ignoreWalkSpeed. stillScore is left unchanged and the result is 0. Only every tenth
        // ignored sample is logged.
        if (config.ignoreWalkSpeed > 0 &&
                (activityCode == 2 || activityCode == 8 || activityCode == 7) && // on foot, running, walking
                trip.gpsEndPosition != null &&
                timestampSource.now() - trip.gpsEndPosition.ts < 30000 &&
                trip.gpsEndPosition.sp > config.ignoreWalkSpeed) {
            if (trip.ignoredWalkCount % 10 == 0) {
                CLog.w(TAG, "ignored walk " + trip.ignoredWalkCount);
            }
            trip.ignoredWalkCount += 1;
            result = 0;
        } else {
            // Example with the defaults: code 3 at confidence 95 adds (95-90)*0.5 = 2.5, while
            // confidence 60 adds (90-60)*-0.1 = -3. Other codes add their confidence times their
            // weight, and unlisted codes add only the base part.
            if (activityCode == 3) { // still
                if (activityConfidence >= config.stillThreshold) {
                    incr += (activityConfidence - config.stillThreshold) * config.stillUpWeight;
                } else {
                    incr += (config.stillThreshold - activityConfidence) * config.stillDownWeight;
                }
            } else if (activityCode == 2 || activityCode == 7 || activityCode == 8) { // on foot, walking, running
                incr += activityConfidence * config.onFootWeight;
            } else if (activityCode == 1) { // on bicycle
                incr += activityConfidence * config.bicycleWeight;
            } else if (activityCode == 5) { // tilting
                incr += activityConfidence * config.tiltingWeight;
            } else if (activityCode == 4) { // unknown
                incr += activityConfidence * config.unknownWeight;
            }

            stillScore += incr;
            if (stillScore < 0) {
                stillScore = 0;
            }

            long now = timestampSource.now();

            // Example: the score passes 50 at t=0 and reaches 150 at t=40 s. Since 40000 > 25000,
            // GPS decides: slow samples return 2, otherwise it is treated as traffic and the stop
            // state is reset. A score that reaches 150 within 25 s of the ramp start, or with no
            // ramp start at all, stops at once.
            if (stillScore >= config.stillScoreEnd) {
                // check if this is fast stop
                if (rampStartMs != -1 &&
                        now - rampStartMs > config.trafficRampThreshold) {
                    if (classifyGpsSamples(config.trafficSpeedThreshold, config.trafficMinNonzeroSpeeds, 0) == 2) {
                        result = 2;
                    } else {
                        CLog.i(TAG, "detectDriveStop: in traffic");
                        resetStopState();
                        result = 0;
                    }
                } else {
                    // fast stop
                    CLog.i(TAG, "detectDriveStop: fast s_stop ramp up in " + (now - rampStartMs) + " (ms)");
                    result = 2;
                }
            } else if (stillScore >= config.trafficScoreThreshold) {
                if (rampStartMs == -1) {
                    rampStartMs = now;
                }
                result = 1;
            } else {
                // Falling below the traffic band cancels the ramp, so the next rise starts a fresh
                // ramp.
                rampStartMs = -1;
                result = 0;
            }
        }
        return result;
    }

    /**
     * Classify the recent GPS samples
     *
     * @return 0 if moving at or above the speed threshold, 2 otherwise; logs when this differs from expected
     */
    private int classifyGpsSamples(float trafficSpeedThreshold, int trafficMinNonzeroSpeeds, int expected) {
        // The average counts only nonzero speeds. Example: [0, 0, 3, 4, 5] gives 3 nonzero samples
        // and an average of 4, so with threshold 3 the result is 0. Too few nonzero samples
        // returns 2 before the division, and more than 3 speeds above the airplane threshold also
        // returns 2 first.
        final int numSamples = recentLocations.size();
        int airplaneSpeedCount = 0;
        int nonZeroCount = 0;
        float sumSpeed = 0;
        for (LocationTuple tuple : recentLocations) {
            final float sp = tuple.sp;
            if (sp != 0) {
                nonZeroCount++;
                sumSpeed += sp;
            }
            if (sp > airplaneSpeedThreshold) {
                airplaneSpeedCount++;
            }
        }

        String reason;
        int result;
        if (airplaneSpeedCount > 3) {
            reason =  "airp: " + airplaneSpeedCount + "/" + numSamples;
            result = 2; // likely in an airplane
        } else if (nonZeroCount < trafficMinNonzeroSpeeds) {
            reason =  "nonz: " + nonZeroCount + "/" + numSamples;
            result = 2;
        } else {
            float avg = sumSpeed / nonZeroCount;
            reason =  "nona: " + avg + " " + sumSpeed + " " + nonZeroCount + " " + numSamples;
            if (avg >= trafficSpeedThreshold) {
                result = 0;
            } else {
                result = 2;
            }
        }
        if (expected != result) {
            CLog.i(TAG, reason);
        }
        return result;
    }

    /**
     * Clears scores, the net fix and the GPS window but never the trip, so phantom information
     * outlives a reset.
     */
    @Override
    void resetDetectors() {
        resetStartState();
        resetStopState();
        lastNetLocation = null;

        // purge the accumulated location tuples
        recentLocations.clear();
    }

    /**
     * preferGpsBurst returns to true, so the first ambiguous sample after a reset always requests
     * a GPS burst.
     */
    private void resetStartState() {
        driveScore = 0;
        inVehicleCount = 0;
        preferGpsBurst = true;
        startReason = null;
    }

    /**
     * Returning rampStartMs to -1 means a later stillScoreEnd crossing without a new ramp is
     * treated as a fast stop.
     */
    private void resetStopState() {
        stillScore = 0;
        rampStartMs = -1;
    }
}
