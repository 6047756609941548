/*
 * Converts a Play Services activity-transition event into an ENTER or EXIT with a mapped activity
 * type and its age in seconds at conversion time. equals and hashCode use only the transition and
 * activity types, so transitions that differ only in age or ts are treated as the same key in
 * hashed collections.
 */
package com.talvario.drivewell.service.tuple;

import android.os.SystemClock;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;

public class UserActivityTransition extends Tuple {
    private static final String TAG = UserActivityTransition.class.getSimpleName();

    public final UserActivityTransitionType transitionType;
    public final DetectedActivityType activityType;
    public final long ageSec;

    public UserActivityTransition(UserActivityTransitionType transitionType, DetectedActivityType activityType, long ageSec) {
        this.transitionType = transitionType;
        this.activityType = activityType;
        this.ageSec = ageSec;
    }

    /**
     * Returns null for any transition code other than enter or exit, so callers must check the
     * result.
     */
    public static UserActivityTransition create(ActivityTransitionEvent event) {
        UserActivityTransitionType transitionType_;

        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            transitionType_ = UserActivityTransitionType.ENTER;
        } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
            transitionType_ = UserActivityTransitionType.EXIT;
        } else {
            return null;
        }

        // Both values are nanoseconds since boot, and integer division truncates: an event 2.7e9
        // ns old gives ageSec 2.
        long ageSec_ = (SystemClock.elapsedRealtimeNanos() - event.getElapsedRealTimeNanos()) / 1_000_000_000L;

        return new UserActivityTransition(transitionType_,
                DetectedUserActivity.getActivityType(event.getActivityType()),
                ageSec_);
    }

    @Override
    public String toString() {
        return "[" + transitionType + " " + activityType + " " + ageSec + "s]";
    }

    // Equal when transition and activity type match, regardless of time
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserActivityTransition that = (UserActivityTransition) o;
        return (transitionType == that.transitionType && activityType == that.activityType);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals and tolerates nulls, so equal objects always hash
        // alike.
        int result = transitionType != null ? transitionType.hashCode() : 0;
        result = 31 * result + (activityType != null ? activityType.hashCode() : 0);
        return result;
    }
}
