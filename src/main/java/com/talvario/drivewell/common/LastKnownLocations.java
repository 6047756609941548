/*
 * Pairs the last known GPS and network fixes or, when they could not be gathered, holds only the
 * reason why.
 */
package com.talvario.drivewell.common;

public class LastKnownLocations {
    final LastKnownLocation gps;
    final LastKnownLocation netLoc;

    public enum ErrorReason {
        SUCCESS,
        NO_PREVIOUS_DRIVE,
        NO_PERMISSION,
        UNKNOWN,
        NO_CURRENT_LOCATION,
        STALE_CURRENT_LOCATION,
        OLD_SDK,
    }
    final ErrorReason errorReason;

    /**
     * Failure form: both fixes stay null.
     */
    public LastKnownLocations(ErrorReason er) {
        errorReason = er;
        this.gps = null;
        this.netLoc = null;
    }
    /**
     * Success form: errorReason is left null rather than set to SUCCESS, so a null reason marks
     * this case.
     */
    public LastKnownLocations(LastKnownLocation gps, LastKnownLocation netLoc) {
        this.gps = gps;
        this.netLoc = netLoc;
        errorReason = null;
    }

    @Override
    public String toString() {
        return "LastKnownLocations{" +
                "gps=" + gps +
                ", netLoc=" + netLoc +
                ", errorReason=" + errorReason +
                '}';
    }
}
