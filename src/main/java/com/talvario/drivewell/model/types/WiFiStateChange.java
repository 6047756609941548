package com.talvario.drivewell.model.types;

/**
 * Posted on the bus when Wi-Fi connects or disconnects.
 */
public enum WiFiStateChange {
    CONNECTED, DISCONNECTED
}
