package com.talvario.drivewell.model.types;

/**
 * Posted on the bus when a location provider is switched on or off.
 */
public enum LocationProviderChange {
    CHANGE
}
