/*
 * Activity categories that a detected activity reading can be labelled with.
 */
package com.talvario.drivewell.service.tuple;

public enum DetectedActivityType {
    UNKNOWN,
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    TILTING,
    RUNNING,
    WALKING,
    UNMATCHED,
}
