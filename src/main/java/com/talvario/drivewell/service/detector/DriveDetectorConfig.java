/*
 * Holds the drive detector's tuning values as one immutable object that is built lazily from the
 * SDK shared preferences. The first call to getInstance reads every value through AppConfiguration
 * helpers, each given a preference key and a built-in fallback, and passes them in order to the
 * private constructor. Later calls return that same object, so preference changes made after the
 * first call do not reach it. Fields are final and package-visible, so detectors in this package
 * such as PhoneOnlyStartDetector read them directly.
 */
package com.talvario.drivewell.service.detector;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;

public class DriveDetectorConfig {

    /**
     * Cached configuration shared by the whole process. It is null until the first getInstance
     * call, and nothing in this class clears it afterwards.
     */
    private static DriveDetectorConfig instance;

    // scoring during shouldStart
    final float startThreshold;
    /**
     * PhoneOnlyStartDetector.onUserActivity subtracts this from each activity's in-vehicle
     * confidence, so confidence below the bias lowers the score and confidence above raises it.
     * With the defaults, confidence 90 adds 90 - 30 = 60 and reaches the start threshold of 60 in
     * one update, while confidence 20 subtracts 10.
     */
    final float startBias;
    /**
     * Number of consecutive IN_VEHICLE (or recorded ON_BICYCLE) top activities needed before a
     * scored start returns 0 rather than 1. The detector caps its stored streak at this value, so
     * with the default of 1 the stored streak only holds 0 or 1.
     */
    final int minInVehicleCount;

    /**
     * Lower score band: a score at or above this but below the start threshold yields result 1,
     * and a score below it yields 2. The defaults are 30 against a start threshold of 60.
     */
    final float monitorThreshold;

    // monitor
    final int monitorTimeoutMs;
    final int monitorGpsIntersampleMs;
    final long monitorGpsCheckDurationMs;
    final float monitorGpsSpeedThreshold;
    final int monitorGpsNonzeroCount;

    // scoring during drive
    final float endThreshold;
    final float endBias;
    final float stillUpWeight;
    final float stillThreshold;
    /**
     * Defaults to -0.1, the only negative weight; the other weights default to values between 0.1
     * and 0.8.
     */
    final float stillDownWeight;
    final float onFootWeight;
    final float onBicycleWeight;
    final float tiltingWeight;
    final float unknownWeight;

    // traffic monitor
    final float trafficThreshold;
    final int trafficRampThreshold;
    final int trafficGpsIntersampleMs;
    final long trafficGpsCheckDurationMs;
    final float trafficGpsSpeedThreshold;
    final int trafficGpsNonzeroCount;

    // periodic assumeStill/stop checks
    final long recentGpsWindowMs;
    final long periodicCheckMs;
    /**
     * Defaults to 299000, one second shorter than the 300000 default of periodicCheckMs.
     */
    final long assumeStillAfterMs;
    /**
     * PhoneOnlyStartDetector.isPhantom converts this to whole seconds and subtracts 30, so the
     * default 300000 ms gives 270 s. That is the trip length a trip must exceed before any phantom
     * test applies.
     */
    final long stopIfNoLocationMs;
    final long inDriveActivityCheckMs;
    /**
     * Read as a positive integer preference and passed as an int constructor argument, then stored
     * widened to float.
     */
    final float stopIfRecentDistanceMeters;

    // netloc & geofence tuning
    final int netlocOverrideDelaySec;
    final boolean useNetlocOverride;
    final boolean wifiTripStartSuppression;

    /**
     * In isPhantom, a trip past the length cutoff whose maxSpeed stays below this value counts as
     * phantom. A value of 0 or less turns that test off. The default is 1.
     */
    final float stopIfSpeedLessThan;
    final float minDistanceFromPhantom;
    /**
     * The only public field; its default is 1800000 ms.
     */
    public final long minTimeSincePhantomMs;
    /**
     * When false, shouldSuppress returns null once the Wi-Fi check is past, so trip history never
     * yields a PHANTOM suppression.
     */
    final boolean usePhantomDetection;
    final boolean allowMockPhantoms;

    /**
     * When true and the newest recorded trip has a BSSID, shouldSuppress returns NET if the
     * current BSSID matches it, and otherwise clears the trip history.
     */
    final boolean suppressOnUnchangedWifi;
    final float ignoreWalkSpeed;
    /**
     * Used by detectDriveStartOnGeoexit: a Wi-Fi distance strictly above this value (default 250)
     * opens the looser activity match, and a negative value shuts that path off.
     */
    final float wifiLossDistance;

    /**
     * Parameters are positional and many share a type, so the argument list in getInstance must
     * follow exactly this order. A swapped pair of floats would still compile and would silently
     * put values into the wrong fields.
     */
    private DriveDetectorConfig(
            float startThreshold, float startBias, int minInVehicleCount,
            float monitorThreshold,
            int monitorTimeoutMs, int monitorGpsIntersampleMs, long monitorGpsCheckDurationMs, float monitorGpsSpeedThreshold, int monitorGpsNonzeroCount,
            float endThreshold, float endBias, float stillUpWeight, float stillThreshold, float stillDownWeight, float onFootWeight, float onBicycleWeight, float tiltingWeight, float unknownWeight,
            float trafficThreshold, int trafficRampThreshold, int trafficGpsIntersampleMs, long trafficGpsCheckDurationMs, float trafficGpsSpeedThreshold, int trafficGpsNonzeroCount,
            long recentGpsWindowMs, long periodicCheckMs, long assumeStillAfterMs, long stopIfNoLocationMs, long inDriveActivityCheckMs, int stopIfRecentDistanceMeters,
            int netlocOverrideDelaySec, boolean useNetlocOverride, boolean wifiTripStartSuppression,
            float stopIfSpeedLessThan,
            float minDistanceFromPhantom, long minTimeSincePhantomMs, boolean usePhantomDetection, boolean allowMockPhantoms,
            boolean suppressOnUnchangedWifi,
            float ignoreWalkSpeed,
            float wifiLossDistance) {
        this.startThreshold = startThreshold;
        this.startBias = startBias;
        this.minInVehicleCount = minInVehicleCount;
        this.monitorThreshold = monitorThreshold;
        this.monitorTimeoutMs = monitorTimeoutMs;
        this.monitorGpsIntersampleMs = monitorGpsIntersampleMs;
        this.monitorGpsCheckDurationMs = monitorGpsCheckDurationMs;
        this.monitorGpsSpeedThreshold = monitorGpsSpeedThreshold;
        this.monitorGpsNonzeroCount = monitorGpsNonzeroCount;
        this.endThreshold = endThreshold;
        this.endBias = endBias;
        this.stillUpWeight = stillUpWeight;
        this.stillThreshold = stillThreshold;
        this.stillDownWeight = stillDownWeight;
        this.onFootWeight = onFootWeight;
        this.onBicycleWeight = onBicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.trafficThreshold = trafficThreshold;
        this.trafficRampThreshold = trafficRampThreshold;
        this.trafficGpsIntersampleMs = trafficGpsIntersampleMs;
        this.trafficGpsCheckDurationMs = trafficGpsCheckDurationMs;
        this.trafficGpsSpeedThreshold = trafficGpsSpeedThreshold;
        this.trafficGpsNonzeroCount = trafficGpsNonzeroCount;
        this.recentGpsWindowMs = recentGpsWindowMs;
        this.periodicCheckMs = periodicCheckMs;
        this.assumeStillAfterMs = assumeStillAfterMs;
        this.stopIfNoLocationMs = stopIfNoLocationMs;
        this.inDriveActivityCheckMs = inDriveActivityCheckMs;
        this.stopIfRecentDistanceMeters = stopIfRecentDistanceMeters;
        this.netlocOverrideDelaySec = netlocOverrideDelaySec;
        this.useNetlocOverride = useNetlocOverride;
        this.wifiTripStartSuppression = wifiTripStartSuppression;
        this.stopIfSpeedLessThan = stopIfSpeedLessThan;
        this.minDistanceFromPhantom = minDistanceFromPhantom;
        this.minTimeSincePhantomMs = minTimeSincePhantomMs;
        this.usePhantomDetection = usePhantomDetection;
        this.allowMockPhantoms = allowMockPhantoms;
        this.suppressOnUnchangedWifi = suppressOnUnchangedWifi;
        this.ignoreWalkSpeed = ignoreWalkSpeed;
        this.wifiLossDistance = wifiLossDistance;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Only the first caller's
     * context is used to reach the preferences; later calls ignore their context argument.
     */
    public static synchronized DriveDetectorConfig getInstance(Context context) {
        if (instance == null) {
            SharedPreferences sdkPrefs = Sp.get(context);
            // Each numeric helper receives the store, a typed fallback, the key and the same
            // fallback written as a string. The boolean reads take their defaults from
            // AppConfiguration constants.
            instance = new DriveDetectorConfig(
                    /* scoring during shouldStart */
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 60.0F, "drive_detector_s_thr_s", "60"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 30.0F, "drive_detector_b_s", "30"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 1, "drive_detector_c_min_in_vehicle", "1"),
                    /* monitor threshold */
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 30.0F, "drive_detector_startmonitor_s_thr", "30"),
                    /* monitor */
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 120000, "drive_detector_startmonitor_timeout_key", "120000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 30000L, "drive_detector_startmonitor_gps_checkdur", "30000"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 3.0F, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
                    /* scoring during drive */
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 150.0F, "drive_detector_s_thr_e", "150"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 90.0F, "drive_detector_b_e", "90"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 0.5F, "drive_detector_w_still_u", "0.5"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 90.0F, "drive_detector_z_still", "90"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, -0.1F, "drive_detector_w_still_d", "-0.1"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 0.8F, "drive_detector_w_on_foot", "0.8"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 0.2F, "drive_detector_w_on_bicycle", "0.2"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 0.1F, "drive_detector_w_tilting", "0.1"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 0.2F, "drive_detector_w_unknown", "0.2"),
                    /* traffic monitor */
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 50.0F, "drive_detector_trafficmonitor_s_thr", "50"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 25000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 2000, "drive_detector_trafficmonitor_gps_intersample_time",
                            "2000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 20000L, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 2.0F, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr",
                            "3"),
                    /* periodic assumeStill/stop checks */
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 300000L, "drive_detector_recent_gps_window_ms", "300000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 300000L, "drive_detector_periodic_check_ms", "300000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 299000L, "drive_detector_assume_still_after_ms", "299000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 300000L, "drive_detector_stop_if_no_location_ms_key", "300000"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 180000L, "drive_detector_in_drive_activity_check_ms_key", "180000"),
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 50, "drive_detector_stop_if_recent_distance_less_than_x_meters",
                            "50"),
                    /* netloc & geofence tuning */
                    AppConfiguration.getPreferenceAsPositiveInteger(sdkPrefs, 120, "netloc_override_delay_sec", "120"),
                    AppConfiguration.getBooleanPreference(sdkPrefs, "use_netloc_override", AppConfiguration.PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT),
                    AppConfiguration.getBooleanPreference(sdkPrefs, "distance_wifi_trip_start_suppression",
                            AppConfiguration.PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 1.0F, "drive_detector_stop_if_speed_less_than", "1"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 100.0F, "drive_detector_min_distance_from_phantom", "100"),
                    AppConfiguration.getPreferenceAsLong(sdkPrefs, 1800000L, "drive_detector_min_time_since_phantom", "1800000"),
                    AppConfiguration.getBooleanPreference(sdkPrefs, "drive_detector_use_phantom_detection", AppConfiguration.PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT),
                    AppConfiguration.getBooleanPreference(sdkPrefs, "drive_detector_allow_mock_phantoms", AppConfiguration.PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT),
                    AppConfiguration.getBooleanPreference(sdkPrefs, "drive_detector_suppress_on_unchanged_wifi", AppConfiguration.PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 11.0F, "drive_detector_ignore_walk_speed", "11"),
                    AppConfiguration.getPreferenceAsFloat(sdkPrefs, 250.0F, "drive_detector_wifi_loss_distance", "250")
            );
        }
        return instance;
    }

}
