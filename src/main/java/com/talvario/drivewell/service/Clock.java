/*
 * Provides process-wide millisecond timestamps by pairing one wall-clock reading with the
 * elapsed-realtime counter taken at the same moment, so later times advance with the monotonic
 * counter and ignore changes to the system clock; a server timestamp can re-anchor the pair.
 */
package com.talvario.drivewell.service;

import android.annotation.SuppressLint;
import android.os.SystemClock;

public class Clock {
    private static final String TAG = "Clock";

    private static Clock sClock = null;
    long abs_start_ms;
    long since_boot_ns;

    private Clock() {
        abs_start_ms = System.currentTimeMillis();
        since_boot_ns = getElapsedRealtimeNanos();
    }

    public synchronized static long now() {
        if (sClock == null) {
            sClock = new Clock();
        }
        return sClock.getNormalizedTime(sClock.getElapsedRealtimeNanos());
    }

    @SuppressLint("NewApi")
    private long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Example: anchored at 1000 ms with the counter at 5e9 ns, a counter value of 7.5e9 ns gives
     * 1000 + 2500 = 3500 ms.
     */
    private long getNormalizedTime(long since_boot_ns) {
        long sinceBoot_ms = (since_boot_ns- this.since_boot_ns)/1000000;
        return abs_start_ms + sinceBoot_ms;
    }

    /**
     * set the current time from a timestamp returned by the server
     */
    public synchronized static void setTimeFromServer(long abs_start_ms) {
        // Taken before re-anchoring so the log shows the jump; the call also creates the clock if
        // needed.
        long oldTime = Clock.now();
        if (sClock == null) {
            sClock = new Clock();
        }
        sClock.abs_start_ms = abs_start_ms;
        sClock.since_boot_ns = sClock.getElapsedRealtimeNanos();
        CLog.i(TAG, "setTimeFromServer old="+oldTime+" new="+Clock.now());
    }
}
