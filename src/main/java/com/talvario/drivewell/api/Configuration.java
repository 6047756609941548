/*
 * Contract for SDK-wide settings: server endpoint and API key, user identity and authentication,
 * drive-detector choice and activation, whether the service runs in foreground or background,
 * upload and tag options, toast and logcat switches, bicycle recording, and panic-button settings.
 * It only declares accessors and setters; the stored values and defaults come from the
 * implementation.
 */
package com.talvario.drivewell.api;

import com.talvario.drivewell.common.TagEncryptionMode;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/***
 * This interface configures the entire cmtsdk.
 */
public interface Configuration {
    String getEndpoint();

    String getApiKey();

    boolean hasApiKey();

    @Deprecated
    String getUserSecret();

    boolean isAuthenticated();

    long getUserID();

    List<Short> getTagCompanyIds();

    DriveDetectorType getActiveDriveDetector();

    boolean isDriveDetectionActive();

    /**
     * Activation takes a reason string along with the flag.
     */
    void setDriveDetectionActive(boolean activateDriveDetection,
                                 String reason);

    boolean isUserPreferenceServiceForeground();

    void setUserPreferenceForServiceForeground(boolean activateSvrForeground);

    boolean isUploadOnWifiOnly();

    String getAppVersion();

    int getVersionCode();

    String getProdVersionOrDev();

    String getSdkVersion();

    void setAppVersion(String fraudAppVersion);

    String getDeviceID();

    /**
     * The user is set with a string id and a separate long id, while getUserID returns a long.
     */
    void setUserID(String userId, long cmtId);

    boolean isServiceForegroundForced();

    boolean doesServiceRunInBackground();

    boolean isRunningServiceInForegroundPreferred();

    void setRunServiceInBackground(boolean runSvrBackground);

    void setUploadOnWifiOnly(boolean uploadOnWifiOnly);

    void onLocationPermissionGranted();

    void setOverrideTagUuid(byte[] tagMacAddress);

    byte[] getOverrideTagUuid();

    void reinitialize();

    void customizeService(ServiceConfiguration serviceConfiguration);

    boolean isReleaseMode();

    Set<String> getValidCountries();

    int getMinBatteryLevelToStartTrip();

    /**
     * Defaults are passed as a map from key to value of any type, together with the initOnCreate
     * flag.
     */
    void setConfigurationDefaults(
            HashMap<String, Object> configurationDefaults,
            boolean initOnCreate);

    boolean isLogcatVerbose();

    void enableToasts(boolean enable);

    boolean canShowToasts();

    TagEncryptionMode getTagEncryptionMode();

    boolean isRecordBicycleTrips();

    void setRecordBicycleTrips(boolean active);

    /**
     * The svr setting has a combined query plus separate client and server queries; only the
     * client flag has a setter here.
     */
    boolean isSvrEnabled();

    void setSvrEnabledByClient(boolean enabled);

    boolean isSvrEnabledByClient();

    boolean isSvrEnabledByServer();

    boolean isRawRecordModeEnabled();

    boolean isFleetUser();

    boolean isManualRecordEnabled();

    boolean isPanicButtonEnabled();

    long getPanicButtonDelayBeforeSending();

    void enableVerboseLogcat(boolean enable);

    void setPanicButtonEnabled(boolean enable);
}
