package com.talvario.drivewell.model.types;

/**
 * Posted on the bus once a runtime permission request is granted.
 */
public enum PermissionGranted {
    FINE_LOCATION, EXTERNAL_STORAGE
}
