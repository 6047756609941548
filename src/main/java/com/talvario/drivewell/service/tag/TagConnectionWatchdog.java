/*
 * Schedules a timeout that closes a tag connection if it is not cancelled in time. startWatchdog
 * cancels any pending run of this same Runnable and reposts it delayed on the handler, so at most
 * one timeout is outstanding per watchdog. When it fires on the handler's thread, it logs the
 * stored reason and timeout, then closes the connection.
 */
package com.talvario.drivewell.service.tag;

import android.os.Handler;

import com.talvario.drivewell.service.CLog;

class TagConnectionWatchdog implements Runnable {

    private final TagConnectionThread tagConnection;
    private final Handler handler;
    private String timeoutReason;
    private int timeoutMs = 20000;

    protected TagConnectionWatchdog(TagConnectionThread tag, Handler handler) {
        this.tagConnection = tag;
        this.handler = handler;
    }

    @Override
    public void run() {
        // timeoutReason and timeoutMs hold the values from the last startWatchdog call, so the
        // message describes the phase that actually timed out.
        String message = "BTLE Connection timed out during " + timeoutReason +
                         " after " + timeoutMs + " ms." + " Aborting connection to " + tagConnection.getTagAddress() + ". Was " + tagConnection.getConnectionState();
        CLog.i("TagConnectionWatchdog", message);
        tagConnection.closeConnection();
    }

    synchronized void startWatchdog(int timeoutMs, String timeoutReason) {

        // If the handler's looper thread has died, a posted runnable would never run, so this
        // returns without cancelling or posting.
        if (!handler.getLooper().getThread().isAlive()) {
            CLog.w("TagConnectionWatchdog", "cannot pet with no looper");
            return;
        }

        // Removing before posting keeps restarts from stacking several pending timeouts.
        cancelWatchdog();
        this.timeoutMs = timeoutMs;
        this.timeoutReason = timeoutReason;
        handler.postDelayed(this, timeoutMs);
    }

    synchronized void startDefaultWatchdog(String s) {
        startWatchdog(20000, s);
    }

    synchronized void cancelWatchdog() {
        handler.removeCallbacks(this);
    }
}
