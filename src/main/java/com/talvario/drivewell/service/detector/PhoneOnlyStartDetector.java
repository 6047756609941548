/*
 * Decides whether a phone-only drive has started from three inputs: activity-recognition updates,
 * recent GPS speeds and a Wi-Fi geofence exit. Each returns 0 for driving, 1 for confirm and 2 for
 * no drive. onUserActivity folds each new activity into a running score and in-vehicle streak,
 * which updateState clamps and stores; onLocation and detectDriveStartOnGeoexit then consult
 * lastActivity and that streak. Separately, recordTrip and recordGpsBurst keep the last three
 * trips with a phantom flag, and shouldSuppress combines that history with the current Wi-Fi BSSID
 * to veto new starts.
 */
package com.talvario.drivewell.service.detector;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.tuple.DetectedActivityType;
import com.talvario.drivewell.service.tuple.DetectedUserActivity;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlyStopReason;
import com.talvario.drivewell.service.types.PhoneOnlySuppressReason;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhoneOnlyStartDetector {

    private static PhoneOnlyStartDetector instance;

    // results: 0 = driving, 1 = confirm, 2 = no drive
    private UserActivity lastActivity = null;
    /**
     * The newest trip sits at the tail. recordTrip and recordGpsBurst trim the history to three
     * entries by dropping the oldest.
     */
    private final Deque<PhoneOnlyTrip> recentTrips = new ArrayDeque<>();
    /**
     * Ring buffer of the last five locations. onLocation nulls out entries more than one minute
     * from the current time.
     */
    private final Location[] recentLocations = new Location[5];
    /**
     * Points at the slot written most recently. onLocation advances it before writing, so the
     * first location lands in slot 1.
     */
    private int locationIndex = 0;

    private float score = 0;
    private int inVehicleStreak = 0;
    /**
     * Starts at 2 (no drive) and is returned unchanged for duplicate activity updates.
     */
    private int lastResult = 2;

    private final Context context;
    private final DriveDetectorConfig config;
    private final ConnectionManager connectionManager;

    PhoneOnlyStartDetector(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.config = DriveDetectorConfig.getInstance(context);
        connectionManager = ConnectionManager.get(context);
    }

    public static synchronized PhoneOnlyStartDetector getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneOnlyStartDetector(context);
        }
        return instance;
    }

    /**
     * A duplicate of the last activity returns the previous result and leaves the state alone.
     * Otherwise the score moves by the effective confidence minus startBias, never below 0, and
     * the streak moves by +1 or -1, never below 0. Example with defaults: score 20 and confidence
     * 75 give 20 + 45 = 65, which is at least 60; with top type IN_VEHICLE and the streak going
     * from 0 to 1, the result is 0, and updateState stores the score capped to 60.
     */
    public int onUserActivity(@NonNull String tag, @NonNull UserActivity ua) {
        if (lastActivity != null && lastActivity.isDuplicate(ua)) {
            return getLastResult();
        }
        lastActivity = ua;

        float s = getScore();
        int c = getInVehicleStreak();
        int b;

        float deltaS;
        int deltaC;

        float inVehicleConfidence = ua.inVehicleConfidence;
        final boolean isRecordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

        int bicycleConfidence = 0;
        // With bicycle recording on, the last ON_BICYCLE entry's confidence competes with the
        // in-vehicle confidence, so cycling can raise the score as driving does.
        if (isRecordBicycle) {
            for (DetectedUserActivity activity : ua.activities) {
                if (activity.type == DetectedActivityType.ON_BICYCLE) {
                    bicycleConfidence = activity.confidence;
                }
            }
            inVehicleConfidence = Math.max(ua.inVehicleConfidence, bicycleConfidence);
        }

        deltaS = inVehicleConfidence - config.startBias;

        DetectedActivityType type = ua.maxType;

        if (type == DetectedActivityType.IN_VEHICLE || (isRecordBicycle && type == DetectedActivityType.ON_BICYCLE)) {
            deltaC = +1;
        } else {
            deltaC = -1;
        }
        // Shrinks a negative step so the score stops at 0: a score of 10 with a step of -25 takes
        // a step of -10.
        if (deltaS + s < 0) {
            deltaS = -s;
        }

        s += deltaS;
        c += deltaC;
        if (c < 0) {
            c = 0;
        }
        // The result is computed from the unclamped score and streak; only the stored copies are
        // capped, in updateState.
        b = resultForScore(s, c, type, isRecordBicycle);
        updateState(s, c, b, "ua", ua, tag);
        return b;
    }

    /**
     * Returns 2 unless all five slots hold samples at most one minute from now. Any sample at or
     * above 90 means no drive. Two or more samples at or above 8.94 mean driving. Three or more
     * samples in the 5.36 to 8.94 band mean driving only when a recent activity or transition
     * backs them up, and confirm otherwise.
     */
    public int onLocation(@NonNull String tag, @NonNull Location location) {
        synchronized (this) {  // since we access our array as well as UA as a pair
            // ring buffer of the most recent locations
            locationIndex++;
            if (locationIndex >= recentLocations.length) {
                locationIndex = 0;
            }
            recentLocations[locationIndex] = location;

            final long now = Clock.now();

            final boolean isRecordBicycle = Sp.get().getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            int recentCount = 0;
            for (int i = 0; i < recentLocations.length; i++) {
                if (recentLocations[i] != null) {
                    // Math.abs also drops samples stamped more than a minute in the future;
                    // dropped slots show as -1 in the log string.
                    if (Math.abs(now - recentLocations[i].ts) > TimeUnit.MINUTES.toMillis(1)) {
                        recentLocations[i] = null; // ditch it
                        sb.append("-1");
                    } else {
                        recentCount++;
                        sb.append(String.format(Locale.US, "%.2f", recentLocations[i].sp));
                        if (i == locationIndex) {
                            sb.append("*");
                        }
                    }
                    if (i < recentLocations.length - 1) {
                        sb.append(" ");
                    }
                }
            }
            sb.append("]");
            String sbS = sb.toString();
            if (recentCount >= recentLocations.length) {
                // recent UA says on bicycle while bicycle recording is off: no drive
                if (lastActivity != null && now - lastActivity.ts < TimeUnit.MINUTES.toMillis(5) && !isRecordBicycle && lastActivity.maxType == DetectedActivityType.ON_BICYCLE) {
                    CLog.i(tag, "sp " + sbS + " " + lastActivity);
                    return 2;
                }

                // count samples per speed band: airplane, car, slow
                int c0 = 0, c1 = 0, c2 = 0;
                // Every slot is non-null here, because all five were counted as fresh above.
                for (int idx = 0; idx < recentLocations.length; idx++) {
                    float speed = recentLocations[idx].sp;

                    if (speed >= 90.0F) {
                        c0++;
                    } else if (speed >= 8.94F) {
                        c1++;
                    } else if (speed >= 5.36F) {
                        c2++;
                    }
                }
                // Checked first, so a single sample at or above 90 gives 2 even when the car band
                // would also match.
                if (c0 > 0) {
                    CLog.i(tag, "sp " + sbS + " airp");
                    return 2;
                }
                if (c1 > 1) {
                    CLog.i(tag, "sp " + sbS + " car");
                    return 0;
                }
                // The bands are exclusive. Speeds 10, 6, 6, 7, 1 give c1 = 1 and c2 = 3 and reach
                // this branch, which returns 0 if the last activity is under five minutes old with
                // the streak at minInVehicleCount, or if the last transition is under 300 s old;
                // otherwise it returns 1.
                if (c2 > 2) {
                    final UserActivityTransition lastT = TelematicsManager.getLastTransition();
                    if (lastActivity != null && now - lastActivity.ts < TimeUnit.MINUTES.toMillis(5) && getInVehicleStreak() >= config.minInVehicleCount) {
                        CLog.i(tag, "sp " + sbS + " slow, ua 0");
                        return 0;
                    } else if (lastT != null && lastT.ageSec < 300) {
                        CLog.i(tag, "sp " + sbS + " slow, uaT 0");
                        return 0;
                    } else {
                        CLog.i(tag, "sp " + sbS + " slow, !ua 1");
                        return 1;
                    }
                }
                CLog.i(tag, "sp " + sbS + " 2");
                return 2;
            } else {
                // not enough recent samples
                CLog.i(tag, "sp " + sbS);
                return 2;
            }
        }
    }


    /**
     * Uses only the last activity. If there is none, or it is over five minutes old, the result is
     * 2. An IN_VEHICLE top type with confidence at least startThreshold - 10 (50 by default) gives
     * 0. Otherwise, a Wi-Fi distance above a non-negative wifiLossDistance, together with a top
     * type of IN_VEHICLE, STILL or TILTING, gives 0 unless some entry in the activity list is on
     * foot or cycling. Every other case gives 2.
     */
    public int detectDriveStartOnGeoexit(@NonNull String tag, float wifiDistance) {
        synchronized (this) {
            if (lastActivity != null) {
                if (Clock.now() - lastActivity.ts > TimeUnit.MINUTES.toMillis(5)) {
                    CLog.i(tag, "detectDriveStartOnGeoexit: UA is stale " + lastActivity);
                    return 2;
                }

                if (lastActivity.maxType == DetectedActivityType.IN_VEHICLE && lastActivity.inVehicleConfidence >= config.startThreshold - 10) {
                    CLog.i(tag, "detectDriveStartOnGeoexit: driving " + lastActivity);
                    return 0;
                } else if (config.wifiLossDistance >= 0 && wifiDistance > config.wifiLossDistance
                        && (
                        lastActivity.maxType == DetectedActivityType.IN_VEHICLE
                                || lastActivity.maxType == DetectedActivityType.STILL
                                || lastActivity.maxType == DetectedActivityType.TILTING
                )
                        ){
                    for (DetectedUserActivity entry: lastActivity.activities) {
                        // any on-foot or bicycle activity in the UA means no drive
                        switch (entry.type) {
                            case ON_FOOT:
                            case WALKING:
                            case RUNNING:
                            case ON_BICYCLE:
                                CLog.i(tag, "detectDriveStartOnGeoexit: UA mismatch, WiFiD=" + wifiDistance + " " + lastActivity);
                                return 2;
                            default: // do nothing
                        }
                    }

                    CLog.i(tag, "detectDriveStartOnGeoexit: UA match, WiFiD=" + wifiDistance + " " + lastActivity);
                    return 0;
                } else {
                    return 2;
                }
            } else {
                CLog.i(tag, "detectDriveStartOnGeoexit: no UA available");
                return 2;
            }
        }
    }


    /**
     * Example with defaults: score 60 with top type STILL gives 1, because 0 needs IN_VEHICLE (or
     * ON_BICYCLE when recorded) with a full streak. Score 45 gives 1 from the monitor band, and
     * score 29 gives 2.
     */
    private int resultForScore(float s, int c, DetectedActivityType type, boolean isRecordBicycle) {
        if (s >= config.startThreshold) {
            if (type == DetectedActivityType.IN_VEHICLE || (isRecordBicycle && type == DetectedActivityType.ON_BICYCLE)) {
                if (c >= config.minInVehicleCount) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else if (s >= config.monitorThreshold) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Keeps lastActivity, so an identical activity that arrives next is still treated as a
     * duplicate and returns the reset result of 2.
     */
    public void reset(@NonNull String tag, @NonNull String reason) {
        updateState(0, 0, 2, "reset " + reason, null, tag);
    }

    private float getScore() {
        return score;
    }

    private int getInVehicleStreak() {
        return inVehicleStreak;
    }

    /**
     * Caps the score at startThreshold and the streak at minInVehicleCount before storing them, so
     * a long run of strong activities builds no surplus that would delay a later fall below the
     * thresholds. It logs only on a change, and skips changes between near-idle states: scores
     * under 10, streak 0 and result 2, both before and after.
     */
    private void updateState(float s, int c, int b, String why, UserActivity ua, @NonNull String tag) {
        if (s > config.startThreshold) {
            s = config.startThreshold;
        }
        if (c > config.minInVehicleCount) {
            c = config.minInVehicleCount;
        }

        float ss = this.score;
        int cc = this.inVehicleStreak;
        int bb = this.lastResult;
        boolean configChanged = false;
        if (ss != s) {
            this.score = s;
            configChanged = true;
        }
        if (cc != c) {
            this.inVehicleStreak = c;
            configChanged = true;
        }
        if (bb != b) {
            this.lastResult = b;
            configChanged = true;
        }

        String message = why + " s:" + ss + "->" + s + " c:" + cc + "->" + c + " b:" + bb + "->" + b + (ua != null ? " ua=" + ua : "");
        if (!configChanged) {
            // nothing changed
        } else if (ss < 10 && s < 10 && cc < 1 && c < 1 && b == 2 && bb == 2) {
            // filter out idle no-drive messages
        } else {
            CLog.i(tag, message);
        }
    }

    int getLastResult() {
        return lastResult;
    }

    /**
     * Stamps the BSSID, end time and stop reason before calling isPhantom, which reads endTime and
     * stopReason, and only then appends the trip to the three-entry history.
     */
    void recordTrip(@NonNull PhoneOnlyTrip pt, @NonNull PhoneOnlyStopReason stopReason) {
        // called at the time of stop
        pt.setWiFiBssid(ConnectionManager.get(context).getWiFiBssid());
        pt.endTime = Clock.now();
        pt.stopReason = stopReason;
        pt.phantom = isPhantom(pt);

        recentTrips.addLast(pt);
        if (recentTrips.size() > 3) {
            recentTrips.removeFirst();
        }
        CLog.i("PhoneOnlyStartDetector", "stopTrip " + pt);
    }

    public void recordGpsBurst() {
        PhoneOnlyTrip pt = new PhoneOnlyTrip(PhoneOnlyStartReason.GPS_BURST, null, null);
        pt.phantom = true;
        recentTrips.addLast(pt);
        if (recentTrips.size() > 3) {
            recentTrips.removeFirst();
        }
    }


    /**
     * Only the newest trip drives the Wi-Fi test. With suppressOnUnchangedWifi on and a stored
     * BSSID, an unchanged BSSID returns NET and a changed one wipes the history; in both cases the
     * phantom check is skipped. Otherwise PHANTOM needs phantom detection enabled and all three
     * kept trips flagged as phantom.
     */
    public PhoneOnlySuppressReason shouldSuppress() {
        final PhoneOnlyTrip previousPhoneOnlyTrip;
        if (recentTrips.size() == 0) {
            previousPhoneOnlyTrip = null;
        } else {
            previousPhoneOnlyTrip = recentTrips.getLast();
        }

        if (previousPhoneOnlyTrip == null || previousPhoneOnlyTrip.startTime == 0) {
            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "no recent trip found");
            return null;
        }

        if (config.suppressOnUnchangedWifi && previousPhoneOnlyTrip.hasWifiBssid()) {
            if (previousPhoneOnlyTrip.isSameWiFiBssid(connectionManager.getWiFiBssid())) {
                CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "net");
                return PhoneOnlySuppressReason.NET;
            } else {
                clearPhantomState("WIFI_CHANGED");
                return null;
            }
        }

        if (!config.usePhantomDetection) {
            CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom suppression disabled");
            return null;
        }

        // suppress only when the last 3 trips were all phantoms
        if (recentTrips.size() < 3) {
            return null;
        }

        for (PhoneOnlyTrip phantomTrip : recentTrips) {
            if (!phantomTrip.phantom) {
                return null;
            }
        }

        CLog.di("PhoneOnlyStartDetector", "shouldSuppress", "phantom");
        return PhoneOnlySuppressReason.PHANTOM;
    }

    public void clearPhantomState(@NonNull String reason) {
        if (recentTrips.isEmpty()) {
            return;
        }

        CLog.i("PhoneOnlyStartDetector", "clearPhantomState: " + reason);
        recentTrips.clear();
    }


    /**
     * Low-battery stops, trips with a Bluetooth auto MAC, and trips no longer than
     * stopIfNoLocationMs minus 30 s are never phantom. A longer trip is phantom if it has at most
     * one GPS fix and the same Wi-Fi at start and end, if its maxSpeed stays below a positive
     * stopIfSpeedLessThan, or if it has fewer than 0.10 fixes per second.
     */
    boolean isPhantom(@NonNull PhoneOnlyTrip pt) {
        if (pt.stopReason == PhoneOnlyStopReason.LOW_BATTERY) {
            return false;
        }

        // Truncates to whole seconds; for example, a trip of 300500 ms gives 300 s.
        int durationSec = (int) ((pt.endTime - pt.startTime) / 1000);
        int stopIfNoLocationSec = (int) (config.stopIfNoLocationMs / 1000) - 30;
        boolean isSameWifi = pt.initialWifiBssidHash != null && pt.initialWifiBssidHash.equals(pt.wifiBssid);
        // Example: 20 fixes over 300 s give about 0.067, below 0.10, so such a trip is phantom. A
        // zero duration makes this float division give infinity or NaN instead of throwing.
        float gpsCoverage = (float) pt.gpsCount / durationSec;

        CLog.i("PhoneOnlyStartDetector", "phantomCheck distance=" + pt.maxJump + " gpsCoverage=" + gpsCoverage + " isSameWifi=" + isSameWifi + " duration=" + durationSec + " btAuto=" + pt.btAutoMac);
        if (pt.btAutoMac != null) {
            return false;
        }

        if (pt.gpsCount <= 1 && isSameWifi && durationSec > stopIfNoLocationSec) {
            CLog.i("PhoneOnlyStartDetector", "phantom: isSameWifi gpsCount=" + pt.gpsCount);
            return true;
        } else if (durationSec > stopIfNoLocationSec) {
            if (config.stopIfSpeedLessThan > 0 && pt.maxSpeed < config.stopIfSpeedLessThan) {
                CLog.i("PhoneOnlyStartDetector", "phantom: maxSpeed=" + pt.maxSpeed);
                return true;
            }

            float phantomGpsCoverageThreshold = 0.10f;
            if (gpsCoverage < phantomGpsCoverageThreshold) {
                CLog.i("PhoneOnlyStartDetector", "phantom: gpsCoverage " + gpsCoverage + "<" + phantomGpsCoverageThreshold);
                return true;
            }
        }

        return false;
    }

}
