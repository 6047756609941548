/*
 * Declares the settings the drive service reads: server and client switches for drive detection,
 * live tracking and feature toggles, AWS and S3 names for uploads and results, tag connection
 * delays, and limits for uploads, GPS-failure checks and location handling. setActiveDriveDetector
 * is the only method that takes an argument; the rest return values whose source is left to
 * implementations.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.api.DriveDetectorType;

public interface InternalConfiguration {

    public boolean isDriveDetectionAllowedByServer();
    public boolean isDriveDetectionAllowedByClient();
    public boolean isPhoneOnlyLiveTrackingEnabled();
    public boolean isTagLiveTrackingEnabled();
    public boolean setActiveDriveDetector(DriveDetectorType detector);
    public boolean isLoggingRedundantDistractionEvents();
    public boolean isDeleteTripAfterUpload();
    public boolean isCustomDriveIdEnabled();

    public boolean isKeystoreEnabled();
    public boolean hasBackgroundServiceLimits();
    public boolean isS3DownloadEnabled();
    public boolean isBtAutoEnabled();
    public boolean isDockedAutoEnabled();
    public boolean isAllowCallStateMonitoring();

    /**
     * AWS credentials and resource names used when uploading and fetching results.
     */
    public String getAwsToken();
    public String getAwsRegion();
    public String getS3endpoint();
    public String getUploadsBucketName();
    public String getResultsBucketName();
    public String getNotificationQueueName();
    /**
     * GPS failure thresholds: a minimum trip duration in seconds and a coverage percentage.
     */
    public int getGpsFailureMinTripDurationSec();
    public int getGpsFailureCoveragePct();
    /**
     * Tag blacklist durations, in seconds, differ for server rejection and for other failures.
     */
    public int getTagBlacklistTimeServerRejectionSeconds();
    public int getTagBlacklistTimeGeneralFailureSeconds();
    public boolean onlyUploadViaProxy();
    /**
     * Tag connection delays depend on the driver's role, policy status and low battery or no
     * location; only the reset delay names its unit, in milliseconds.
     */
    public long getTagConnectionDelayPrimaryDriver();
    public long getTagConnectionDelaySecondaryDriver();
    public long getTagConnectionDelayNotOnPolicy();
    public long getTagConnectionDelayResetMillis();
    public long getTagConnectionDelayLowBatteryOrNoLocation();
    /**
     * Upload limits: the largest tick file size and the maximum age before an upload is forced.
     */
    public long getMaxTickUploadFileSize();
    public long getMaxForceTickUploadAge();
    public long getAutomaticLocationPostDelayPeriod();
    public int getImpactTimerExtensionSeconds();
    public boolean isPassiveLocationEnabled();
    public long getMaxAppForegroundElapsed();
    public String getLogUploadUrl();
    public boolean isStoringLocationLocallyEnabled();
    public boolean areAutomaticLocationUpdatesEnabled();
}
