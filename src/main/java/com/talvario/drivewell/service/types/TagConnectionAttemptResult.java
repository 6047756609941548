/*
 * Records one connection attempt to a tag: its address, start time, outcome, and the latency of
 * the connect, service discovery and connection set-up phases. Each latency is filled in through
 * its setter as the attempt progresses; unset latencies stay 0 and success stays false.
 */
package com.talvario.drivewell.service.types;

public class TagConnectionAttemptResult {
    /**
     * The caller supplies this value at construction; the class does not read a clock itself.
     */
    long connectionTime; // when attempt was started

    String tagMacAddress;
    boolean success;

    // The following are millisecond intervals that measure various phases of the connection attempt
    long connectLatencyMs; // time to connect

    long discoverLatencyMs; // time to discover services

    long connInitLatencyMs; // time to initialize the connection



    public TagConnectionAttemptResult(String tagMacAddress, long connectionTime) {
        this.tagMacAddress = tagMacAddress;
        this.connectionTime = connectionTime;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setConnectLatencyMs(long connectLatencyMs) {
        this.connectLatencyMs = connectLatencyMs;
    }

    public void setDiscoverLatencyMs(long discoverLatencyMs) {
        this.discoverLatencyMs = discoverLatencyMs;
    }

    public void setConnInitLatencyMs(long connInitLatencyMs) {
        this.connInitLatencyMs = connInitLatencyMs;
    }


    /**
     * True unless setSuccess(true) was called, so an attempt aborted before it succeeded reports
     * true and one that succeeded reports false.
     */
    public boolean shouldSendOnAbort() {
        return !success;
    }

    @Override
    public String toString() {
        return "TagConnectionAttemptResult{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", connectionTime=" + connectionTime +
                ", success=" + success +
                ", connectLatencyMs=" + connectLatencyMs +
                ", discoverLatencyMs=" + discoverLatencyMs +
                ", connInitLatencyMs=" + connInitLatencyMs +
                '}';
    }
}
