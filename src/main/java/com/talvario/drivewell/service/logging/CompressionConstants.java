/*
 * Fixes BZIP2 as the compression LogWriter applies when rotating and the suffix LogUploader uses
 * to find pending files.
 */
package com.talvario.drivewell.service.logging;

import com.talvario.drivewell.common.CompressionType;

public class CompressionConstants {
    final static CompressionType compressionType = CompressionType.BZIP2;
    final static String compressionSuffix = CompressionType.BZIP2_SUFFIX;
}
