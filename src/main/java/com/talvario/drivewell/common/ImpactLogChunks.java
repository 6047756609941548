/*
 * Collects the tag log chunks fetched for one impact request, alongside that request's offset,
 * count and seconds-ago values. Chunks are added one at a time and drained as a batch, both under
 * the instance lock.
 */
package com.talvario.drivewell.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of log chunks picked up from a tag after an impact.
 */
public class ImpactLogChunks {
    public final int logOffset;
    public final short count;
    public final short secondsAgo;
    public boolean active;             // True if this request is still active

    private List<LogChunk> tagLogs = new ArrayList<LogChunk>();

    public ImpactLogChunks(int logOffset, short count, short secondsAgo) {
        this.logOffset = logOffset;
        this.count = count;
        this.secondsAgo = secondsAgo;
        active = true;
    }

    public synchronized void addTagLog(LogChunk logChunk) {
        tagLogs.add(logChunk);
    }

    /**
     * Hands the caller the accumulated list and installs a new empty one under the same lock, so a
     * concurrently added chunk lands in exactly one batch; with nothing added it returns an empty
     * list.
     */
    public synchronized List<LogChunk> takeTagLog() {
        List<LogChunk> savedLogs = tagLogs;
        tagLogs = new ArrayList<>();
        return savedLogs;
    }

    @Override
    public String toString() {
        return "ImpactLogChunks{" +
                ", logOffset=" + logOffset +
                ", count=" + count +
                ", secondsAgo=" + secondsAgo +
                '}';
    }

}
