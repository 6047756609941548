/*
 * Lists the location permission outcomes the service tells apart.
 */
package com.talvario.drivewell.service.types;

public enum LocationPermissionState {
    ALWAYS,
    PERMISSION_DENIED,
    SYSTEM_DISABLED
}
