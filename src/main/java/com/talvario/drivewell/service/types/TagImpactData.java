/*
 * Records one impact as a magnitude, a duration, a log offset, a count and an age in seconds, plus
 * the log chunks gathered for it. Callers add chunks with addTagLog and drain them with
 * takeTagLog; these two methods and toString lock the instance, so no chunk is lost between an add
 * and a take.
 */
package com.talvario.drivewell.service.types;

import java.util.ArrayList;
import java.util.List;

public class TagImpactData {

    public final double planarMagnitude;
    public final int durationMs;
    public final int logOffset;

    public final short count;
    public final short secondsAgo;

    public boolean active;

    public TagImpactData(double imp, int dur, int logOffset, short count, short seconds) {
        planarMagnitude = imp;
        durationMs = dur;
        this.logOffset = logOffset;
        this.count = count;
        secondsAgo = seconds;
        // New impacts start active, and the field stays writable so callers can change it later.
        active = true;
    }

    private List<LogChunk> tagLogs = new ArrayList<>();

    public synchronized void addTagLog(LogChunk tagLog) {
        tagLogs.add(tagLog);
    }

    public synchronized List<LogChunk> takeTagLog() {
        //swap, and return
        List<LogChunk> result = tagLogs;
        // Swapping in a fresh list gives the caller the old list outright, so later additions go
        // to the new list and cannot change what was returned.
        tagLogs = new ArrayList<LogChunk>();
        return result;
    }

    @Override
    public synchronized String toString() {
        return "ImpactLogChunks{" +
                "durationMs=" + durationMs +
                ", planarMagnitude=" + planarMagnitude +
                ", secondsAgo=" + secondsAgo +
                ", logOffset=" + logOffset +
                ", count=" + count +
                ", active=" + active +
                ", tagLogs=" + tagLogs +
                '}';
    }
}
