/*
 * Two-value state telling whether a service is running.
 */
package com.talvario.drivewell.model.types;

public enum ServiceRunningState {
    NOT_RUNNING,
    RUNNING
}
