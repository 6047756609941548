/*
 * Pairs an upload file with a creation time parsed from its name, so that files sort oldest first.
 * fromFile builds one only when the name parses as a number once .bz2 is removed and the file
 * exists and can be read. Otherwise it logs under the caller's tag and returns null.
 */
package com.talvario.drivewell.service.aws;

import com.talvario.drivewell.service.CLog;

import java.io.File;

public class TimestampedFile implements Comparable {
    final public File file;
    final public long createTime;

    /**
     * Raw Comparable: the cast throws ClassCastException for any argument that is not a
     * TimestampedFile; the order is by createTime ascending.
     */
    public int compareTo(Object another) {
        TimestampedFile rhs = (TimestampedFile) another;
        return compareByTime(rhs);
    }

    public TimestampedFile(File file, long createTime) {
        this.file = file;
        this.createTime = createTime;
    }

    public String toString() {
        return "[file=" + file.getName() + ", createTime=" + createTime + "]";
    }

    public int compareByTime(TimestampedFile another) {
        long rhsTime = another.createTime;
        if (createTime < rhsTime)
            return -1;
        if (createTime == rhsTime)
            return 0;
        return 1;
    }

    public static TimestampedFile fromFile(File file, String logTag) {
        final long createTime;
        try {
            String timeStringBz2 = file.getName();
            // For example, 1700000000.bz2 becomes 1700000000, while a name like 12.gz fails to
            // parse and returns null.
            String timeString = timeStringBz2.replace(".bz2", "");
            createTime = Long.parseLong(timeString);
        } catch (NumberFormatException nfe) {
            CLog.e(logTag, "Failed to parse timestamp from upload file=" + file.getName(), nfe);
            return null;
        }
        if (!file.exists()) {
            CLog.e(logTag, "Non-existent upload file="+ file.getName());
            return null;
        }
        if (!file.canRead()) {
            CLog.e(logTag, "Cannot read upload file=" + file.getName());
            return null;
        }
        return new TimestampedFile(file, createTime);
    }
}
