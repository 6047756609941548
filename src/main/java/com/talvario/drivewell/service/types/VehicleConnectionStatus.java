/*
 * Lists the five states a vehicle connection can be classified into.
 */
package com.talvario.drivewell.service.types;

public enum VehicleConnectionStatus {
    UNKNOWN_VEHICLE,
    BEFORE_START_RECORDING_DATE,
    AFTER_EXPIRATION_DATE,
    PRIMARY_DRIVER,
    SECONDARY_DRIVER
}
