/*
 * Condenses one activity-recognition result into its list of detected activities plus summaries:
 * the most probable activity and the best confidences for vehicle, still and non-still. The
 * constructor computes all of these in one pass. Only the activities list is non-transient, so
 * Gson by default persists that list alone.
 */
package com.talvario.drivewell.service;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

class UserActivityTuple extends TimedTuple {
    protected final List<UserActivity> activities = new ArrayList<UserActivity>();
    protected final transient UserActivity mostProbableActivity;
    private final transient ActivityRecognitionResult mAR;
    protected final transient int inVehicleConfidence;
    protected final transient int isStillConfidence;
    protected final transient int maxNonStillConfidence;

    // when bicycleIsVehicle is set, cycling counts as being in a vehicle
    protected UserActivityTuple(ActivityRecognitionResult ar, boolean bicycleIsVehicle, TimestampSource ts) {
        super(ts);
        mAR = ar;
        UserActivity tentativeMostProbableActivity = null;
        int vehicleConf = 0;
        int stillConf = 0;
        int nonStillConf = 0;
        for (DetectedActivity da : ar.getProbableActivities()) {
            UserActivity userActivity = UserActivity.newUserActivity(da);
            activities.add(userActivity);
            // Strict less-than keeps the earlier activity on a tie. When bicycleIsVehicle is set,
            // a winning ON_BICYCLE entry becomes IN_VEHICLE with the same confidence. For example,
            // STILL 40, ON_BICYCLE 55 and WALKING 5 give IN_VEHICLE 55.
            if (tentativeMostProbableActivity == null || tentativeMostProbableActivity.confidence < userActivity.confidence) {
                if (bicycleIsVehicle && da.getType() == DetectedActivity.ON_BICYCLE) {
                    tentativeMostProbableActivity = new UserActivity(DetectedActivity.IN_VEHICLE, UserActivity.getActivityName(DetectedActivity.IN_VEHICLE),
                            userActivity.confidence);
                } else {
                    tentativeMostProbableActivity = userActivity;
                }
            }

            if (da.getType() == DetectedActivity.IN_VEHICLE || (bicycleIsVehicle && da.getType() == DetectedActivity.ON_BICYCLE)) {
                vehicleConf = Math.max(vehicleConf, da.getConfidence());
            }
            // STILL's confidence is taken as it is, and every other type feeds the non-still
            // maximum. In the example above this gives stillConf 40, nonStillConf 55 and
            // vehicleConf 55.
            if (da.getType() == DetectedActivity.STILL) {
                stillConf = da.getConfidence();
            } else {
                nonStillConf = Math.max(nonStillConf, da.getConfidence());
            }
        }
        mostProbableActivity = tentativeMostProbableActivity;
        inVehicleConfidence = vehicleConf;
        isStillConfidence = stillConf;
        maxNonStillConfidence = nonStillConf;
    }

    /**
     * Both bounds are inclusive.
     */
    protected boolean isTimeWithin(long startMillis, long endMillis) {
        return ts >= startMillis && ts <= endMillis;
    }

    @Override
    public String toString() {
        return mAR.toString();
    }
}
