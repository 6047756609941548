package com.talvario.drivewell.model.types;

/**
 * One-off model events posted on the bus.
 */
public enum AppEvent {
    PUSHED_INITIAL_LOCATION, NEW_DRIVE_RESULTS
}
