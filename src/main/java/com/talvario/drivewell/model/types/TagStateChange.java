package com.talvario.drivewell.model.types;

/**
 * Posted when the vehicle tag connects or disconnects.
 */
public enum TagStateChange {
    CONNECTED, DISCONNECTED
}
