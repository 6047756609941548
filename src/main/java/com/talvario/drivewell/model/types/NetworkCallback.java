/*
 * Base network callback: enqueued and skipped do nothing, and deauthorized logs a warning, so
 * subclasses override only the events they need.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.service.CLog;

public abstract class NetworkCallback<T extends AppServerResponse> implements QueuedNetworkCallback<T> {

    public static String TAG = "NetworkCallback";

    @Override
    public void enqueued() {
    }

    @Override
    public void skipped() {
    }

    /**
     * Logs the deauthorization response; the response may be null.
     */
    @Override
    public void deauthorized(T response) {
        CLog.w(TAG, "deauthorized " + response);
    }

}
