/*
 * Plain enum of reasons recording may not start, with no parcel, serialized-name or code mapping.
 */
package com.talvario.drivewell.api;

public enum NonStartReasons {
    NOAUTH,
    AIRPLANE_MODE,
    INVALID_COUNTRY,
    USER_BEFORE_START_RECORDING_DATE,
    USER_AFTER_EXPIRED_DATE,
    REMOTE_KILL_SWITCH,
    USER_DRIVE_DETECTION_DISABLED,
    FLEET_OFF_DUTY,
    STANDBY_ENABLED,
    BT_DISABLED,
    LOW_BATTERY,
    POWER_SAVE,
    BACKGROUND_RESTRICTED;
}
