/*
 * Lists what can start a phone-only drive, with UNKNOWN as a catch-all.
 */
package com.talvario.drivewell.service.types;

public enum PhoneOnlyStartReason {
    GEOFENCE,
    BT_AUTO,
    DOCKED_AUTO,
    GPS_BURST,
    USER_ACTIVITY,
    PASSIVE_GPS,
    UA_TRANSITION,
    TEST,
    UNKNOWN
}
