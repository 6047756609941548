/*
 * Converts a Play Services DetectedActivity into an immutable pair of the app's own
 * DetectedActivityType and the reported confidence. create reads both values from the library
 * object and passes the raw type number to getActivityType, which maps it through a switch and
 * returns UNMATCHED for any number without a case.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.service.CLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.HashSet;
import java.util.Set;

public class DetectedUserActivity {

    private static final String TAG = "DetectedUserActivity";

    /**
     * Shared by every call for the life of the process. It records each raw type number already
     * reported as unmatched, so the error is logged once per distinct number, and it grows by one
     * entry for each new number.
     */
    public static Set<Integer> sUnmatchedActivityTypes = new HashSet<Integer>();

    private DetectedUserActivity(DetectedActivityType type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public final DetectedActivityType type;
    public final int confidence;

    public static DetectedUserActivity create(DetectedActivity activity) {
        int confidence = activity.getConfidence();
        int activityType = activity.getType();
        DetectedUserActivity result = new DetectedUserActivity(getActivityType(activityType), confidence);
        return result;
    }

    /**
     * The local constants copy the library's numeric codes so the switch can use them as case
     * labels.
     */
    static DetectedActivityType getActivityType(int androidActivityType) {
        /* Constants from DetectedActivity.class */
        final int IN_VEHICLE = 0;
        final int ON_BICYCLE = 1;
        final int ON_FOOT = 2;
        final int STILL = 3;
        final int _UNKNOWN = 4;
        final int _TILTING = 5;
        final int _WALKING = 7;
        final int _RUNNING = 8;

        switch (androidActivityType) {
            case IN_VEHICLE:
                return DetectedActivityType.IN_VEHICLE;
            case ON_BICYCLE:
                return DetectedActivityType.ON_BICYCLE;
            case ON_FOOT:
                return DetectedActivityType.ON_FOOT;
            case STILL:
                return DetectedActivityType.STILL;
            case _UNKNOWN:
                return DetectedActivityType.UNKNOWN;
            case _TILTING:
                return DetectedActivityType.TILTING;
            case _WALKING:
                return DetectedActivityType.WALKING;
            case _RUNNING:
                return DetectedActivityType.RUNNING;
            default:
                // Example: a value such as 6 has no case, so the first call logs it and adds it to
                // the set. Later calls with 6 skip the log and still return UNMATCHED.
                if (!sUnmatchedActivityTypes.contains(androidActivityType)) {
                    // log the first occurrence
                    CLog.e(TAG, "getActivityType: unknown activity type " + androidActivityType);
                    sUnmatchedActivityTypes.add(androidActivityType);
                }
                return DetectedActivityType.UNMATCHED;
        }
    }
}
