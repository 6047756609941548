/*
 * Compression formats for stored files, with their file-name suffixes.
 */
package com.talvario.drivewell.common;

public enum CompressionType {
    NONE,
    GZIP,
    BZIP2,
    UNKNOWN;

    public static String GZIP_SUFFIX = ".gz";
    public static String BZIP2_SUFFIX = ".bz2";
}
