package com.talvario.drivewell.common;

/**
 * Outcome of a sync pass, with how many files and bytes it moved.
 */
public class NetworkResult {
    public final NetworkResultStatus status;
    public final int fileCount;
    public final long bytes;

    public NetworkResult(NetworkResultStatus status) {
        this(status, 0, 0);
    }

    public NetworkResult(NetworkResultStatus status, int fileCount, long bytes) {
        this.status = status;
        this.fileCount = fileCount;
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return "NetworkResult{status=" + status + ", fileCount=" + fileCount + ", bytes=" + bytes + "}";
    }
}
