package com.talvario.drivewell.model.types;

/** A callback that is also told when the request was queued for later, skipped, or deauthorized.
 */
public interface QueuedNetworkCallback<T extends AppServerResponse> extends Callback<T> {
    void enqueued();
    /**
     * Unlike enqueued and skipped, this one receives the server response.
     */
    void deauthorized(final T result);
    void skipped();
}
