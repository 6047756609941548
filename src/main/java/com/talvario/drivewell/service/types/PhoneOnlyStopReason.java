package com.talvario.drivewell.service.types;

/**
 * Why a phone-only trip was stopped; each value names one condition.
 */
public enum PhoneOnlyStopReason {
    NO_LOCATION,
    AIRPLANE_MODE,
    TOO_FAST,      // speed above thresh for some definition of thresh
    DISTANCE,      // too far away from the start point
    USER_ACTIVITY,
    GPS_SPEED_BURST,
    LOW_BATTERY    // out of juice for now
}
