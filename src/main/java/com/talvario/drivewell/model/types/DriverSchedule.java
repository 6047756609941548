/*
 * Whether a driver is on duty or off duty.
 */
package com.talvario.drivewell.model.types;

public enum DriverSchedule {
    ON_DUTY,
    OFF_DUTY
}
