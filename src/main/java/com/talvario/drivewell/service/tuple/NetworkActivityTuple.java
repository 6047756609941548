/*
 * Snapshots this process's cumulative network byte counters from TrafficStats together with the
 * time since boot. Traffic over an interval is the difference between two tuples taken in the same
 * boot, and msSinceBoot gives the interval's length.
 */
package com.talvario.drivewell.service.tuple;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.talvario.drivewell.service.CLog;

/**
 * Records the bytes sent and received by this application's process.
 */
public class NetworkActivityTuple extends Tuple {
    private static final String TAG = "NetworkActivityRecorder";
    /**
     * Read once when the class loads, since the uid does not change for the process.
     */
    static final int sProcessUid = android.os.Process.myUid();
    public final long msSinceBoot;
    public final long rxBytes; // cumulative bytes rxed over time
    public final long txBytes; // cumulative bytes txed over time

    public NetworkActivityTuple(long msSinceBoot, long uidRxBytes, long uidTxBytes) {
        this.msSinceBoot = msSinceBoot;
        rxBytes = uidRxBytes;
        txBytes = uidTxBytes;
    }

    /**
     * Logs and returns null if reading the counters throws, so callers must check for null.
     * elapsedRealtime counts from boot, including deep sleep.
     */
    static public NetworkActivityTuple getTuple() {
        try {
            long downloadUidBytes = TrafficStats.getUidRxBytes(sProcessUid);
            long uploadUidBytes = TrafficStats.getUidTxBytes(sProcessUid);
            NetworkActivityTuple tuple = new NetworkActivityTuple(SystemClock.elapsedRealtime(), downloadUidBytes, uploadUidBytes);
            return tuple;
        } catch (Exception e){
            CLog.e(TAG, "getTuple", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "NetworkActivityTuple{" +
                "msSinceBoot=" + msSinceBoot +
                ", rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                "} " + super.toString();
    }
}
