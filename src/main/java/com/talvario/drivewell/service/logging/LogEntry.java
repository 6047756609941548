package com.talvario.drivewell.service.logging;

/**
 * One line queued for the device log file.
 */
public class LogEntry {
    public final long timestamp;
    public final String level;
    public final String tag;
    public final long threadId;
    public final String message;
    /**
     * Write the file out at once instead of waiting for more lines.
     */
    public final boolean flush;

    public LogEntry(long timestamp, String level, String tag, long threadId, String message, boolean flush) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.threadId = threadId;
        this.message = message;
        this.flush = flush;
    }
}
