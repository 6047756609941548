package com.talvario.drivewell.model.types;

/**
 * Posted on the bus when the device signs in or is signed out.
 */
public enum AuthStateChange {
    AUTHENTICATED, DEREGISTERED
}
