/*
 * The direction of an activity transition: entering or leaving the activity.
 */
package com.talvario.drivewell.service.tuple;

public enum UserActivityTransitionType {
    ENTER,
    EXIT
}
