package com.talvario.drivewell.model.types;

/**
 * Posted on the bus when network connectivity changes.
 */
public enum NetworkStateChange {
    CONNECTED, DISCONNECTED
}
