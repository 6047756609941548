/*
 * Three kinds of trip list change: remote, remote metadata and local.
 */
package com.talvario.drivewell.model.types;

public enum TripListChange {
    REMOTE,
    REMOTE_METADATA,
    LOCAL,
}
