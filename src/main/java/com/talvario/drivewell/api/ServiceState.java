/*
 * NO_AUTH, five ACTIVE_ states, four SUSPENDED_ states and ON_DESTROY, in a plain enum with no
 * behavior.
 */
package com.talvario.drivewell.api;

public enum ServiceState {
    NO_AUTH,
    ACTIVE_IDLE,
    ACTIVE_SEARCHING,
    ACTIVE_RECORDING,
    ACTIVE_RECORDING_REDUCED_POWER,
    ACTIVE_IMPACT,
    SUSPENDED_LOW_BATTERY,
    SUSPENDED_AIRPLANE_MODE,
    SUSPENDED_POWER_SAVE,
    SUSPENDED_STANDBY,
    ON_DESTROY;
}
