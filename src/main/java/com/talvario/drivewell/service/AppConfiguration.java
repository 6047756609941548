/*
 * Central configuration store for the SDK: a lazily created singleton that reads and writes one
 * SharedPreferences instance obtained from Sp. Settings come in layers. App overrides from
 * setConfigurationDefaults and server values from setServerConfiguration each go to their own
 * preference file, and writeConfig then merges them, with server values winning, into the main
 * preferences for every key found by reflecting over the PREF...KEY constants. Typed getters read
 * the merged preferences and parse numeric settings from strings, with fallbacks. The class also
 * owns identity state (device id, user secret optionally held in Keystore, session id, app
 * version, service component names) and sends local broadcasts when key settings change.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TagEncryptionMode;
import com.talvario.drivewell.datamodel.UserManager;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.ticks.TickUploadJobService;
import com.talvario.drivewell.service.tuple.FraudTuple;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is the central place where we go looking for the app's configuration
 * settings: timings, endpoints, etc.
 */
public class AppConfiguration implements Configuration, InternalConfiguration {

    /**
     * The single shared instance is created on the first getConfiguration(Context) call while
     * holding the class lock, and it is never replaced afterwards. The no-argument
     * getConfiguration throws until this field has been set.
     */
    private static AppConfiguration sConfiguration = null; // singleton instance

    /**
     * Prefix for the pair of preference keys that hold the trip recording service component.
     * setComponentName and getComponentName append "_CLASS" and "_PACKAGE" to it, giving keys such
     * as TRIP_RECORDING_SERVICE_CLASS. This is also the one prefix whose stored component
     * setComponentName refuses to clear.
     */
    static String TRIP_RECORDING_SERVICE = "TRIP_RECORDING_SERVICE";
    /**
     * Prefix for the anomaly receiver component keys. Unlike the trip recording service, passing a
     * null component for this prefix removes both of its stored keys.
     */
    static String ANOMALY_RECEIVER = "ANOMALY_RECEIVER";
    private static final String TAG = "Configuration";
    /**
     * Holds the integer code of the selected DriveDetectorType. Every read converts it back
     * through DriveDetectorType.getEnum, so the default code 0 maps to whatever enum value that
     * method returns for 0.
     */
    public static final String ACTIVE_DRIVE_DETECTOR_KEY = "active_drive_detector";
    public static final int ACTIVE_DRIVE_DETECTOR_DEFAULT = 0;
    /**
     * Keys whose constant names do not start with PREF are not picked up by the reflection in
     * getDefaults. Remote configuration and app overrides therefore never write or remove them in
     * writeConfig; within this class only their dedicated setters change them.
     */
    protected static final String ENABLE_UPLOAD_ON_WIFI_ONLY_KEY = "wifi_only_upload_enabled";
    protected static final Boolean ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT = false;
    protected static final String ENABLE_REMOTE_CONFIG_KEY = "enable_remote_config";
    /**
     * Default for whether server configuration is honoured. setConfigurationDefaults stores false
     * explicitly when remote config is turned off, and removes the key when it is turned back on,
     * so reads fall back to this true default.
     */
    protected static final Boolean ENABLE_REMOTE_CONFIG = true;
    protected static final String PREF_DISABLE_LEADERBOARD_CSV_KEY = "disable_leaderboard_csv";
    public static final String PREF_AWS_TOKEN_KEY = "aws_token";
    /**
     * The AWS token appears in both bucket names and in the queue name built further down.
     * getProdVersionOrDev also prefixes it to the version string when not in release mode. It
     * matches the PREF...KEY pattern, so server or app configuration can replace it.
     */
    public static final String PREF_AWS_TOKEN_DEFAULT = "prod";
    protected static final String PREF_AWS_REGION_KEY = "aws_region";
    /**
     * The AWS region is inserted into the S3 host by getS3endpoint and into the queue host by
     * getNotificationQueueName. With the default region, getS3endpoint returns the region-prefixed
     * "s3-" host form.
     */
    protected static final String PREF_AWS_REGION_DEFAULT = "us-west-2";
    public static final String PREF_SERVICE_FOREGROUND_KEY = "run_service_foreground";
    /**
     * Server-forced foreground flag. Because it matches the reflection pattern, remote or app
     * configuration can set it. initServiceForeground copies its stored value into the user
     * setting on first start, but only when this key is actually present.
     */
    public static final Boolean PREF_SERVICE_FOREGROUND_DEFAULT = false;
    /**
     * The user's foreground choice. initServiceForeground writes it once if it is absent, so it
     * exists after the first construction. isRunningServiceInForegroundPreferred ORs it with the
     * forced flag above.
     */
    protected static final String SERVICE_FOREGROUND_USER_SETTING = "run_service_foreground_user_setting";
    /**
     * When true, this flag overrides both foreground flags: isRunningServiceInForegroundPreferred
     * returns false whatever they say.
     */
    protected static final String RUN_SERVICE_IN_BACKGROUND = "run_service_in_background";
    protected static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY = "gps_failure_min_trip_duration_sec";
    /**
     * Numeric settings are declared and stored as strings, because writeConfig writes every
     * non-boolean value with putString. The getPreferenceAs helpers parse them back, and use the
     * int or long fallback passed by the caller when the string does not parse.
     */
    protected static final String PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT = "240";
    // SP key for how long (in minutes) a restartable drive can actually be restartable
    public final static String PREF_IS_RESTARTABLE_MAX_MINUTES_KEY = "is_restartable_max_minutes";
    public static final String PREF_IS_RESTARTABLE_MAX_MINUTES_DEFAULT = "10";  // 10 minutes
    protected static final String PREF_GPS_FAILURE_COVERAGE_PCT_KEY = "gps_failure_coverage_pct";
    protected static final String PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT = "50";
    /**
     * initDeviceID fills this key once, with a synchronous commit. getDeviceID returns null only
     * if that has not happened.
     */
    public static final String DEVICE_ID_KEY = "device_id";
    /**
     * The user public/short id.
     */
    public static final String PUBLIC_USER_ID_KEY = "short_user_id";
    public static final String RECORD_BICYCLE_KEY = "record_bicycle";
    public static final Boolean RECORD_BICYCLE_DEFAULT = false;
    protected static final String PREF_RECORD_RAW_SENSOR_KEY = "filterengine_raw_mode_enabled";
    protected static final Boolean PREF_RECORD_RAW_SENSOR_DEFAULT = false;
    protected static final String PREF_RECORD_MAGNETOMETER_KEY = "sensor_mag_enabled";
    protected static final Boolean PREF_RECORD_MAGNETOMETER_DEFAULT = false;
    protected static final String PREF_RECORD_PRESSURE_KEY = "sensor_pressure_enabled";
    protected static final Boolean PREF_RECORD_PRESSURE_DEFAULT = false;
    protected static final String PREF_ACCEL_GYRO_SAMPLE_RATE_HZ_KEY = "accel_gyro_sample_rate_hz";
    protected static final String PREF_ACCEL_GYRO_SAMPLE_RATE_HZ_DEFAULT = "-1";
    protected static final String PREF_PROXY_UPLOAD_ONLY_KEY = "upload_via_proxy_only";
    protected static final Boolean PREF_PROXY_UPLOAD_ONLY_DEFAULT = false;
    public static final String PREF_PROXY_BASE_URL_KEY = "proxy_server_base_url";
    public static final String PREF_PROXY_BASE_URL_DEFAULT = "https://mobile-proxy.vendor.example";
    protected static final String PREF_REMOTE_LOGGING_BASE_URL_KEY = "remote_logging_base_url";
    protected static final String PREF_REMOTE_LOGGING_BASE_URL_DEFAULT = "https://mobile-log.vendor.example";
    protected static final String V1APIKEY_KEY = "api_key";
    protected static final String V1APIKEY_DEFAULT = "";
    /**
     * Both API key constants name the same preference entry, so a read or write through either one
     * touches a single value. hasApiKey treats a stored value equal to APIKEY_DEFAULT as no key at
     * all.
     */
    protected static final String APIKEY_KEY = "api_key";
    protected static final String APIKEY_DEFAULT = "";

    /**
     * Server base URL written by customizeService. Its name lacks the PREF prefix, so
     * configuration merges never touch it, and getEndpoint returns null until customizeService has
     * stored one.
     */
    protected static final String SERVER_ENDPOINT_KEY = "server_base_url";
    /**
     * isReleaseMode reads this with a default of true, so until customizeService stores a value
     * the SDK reports release mode and getProdVersionOrDev returns the bare version.
     */
    protected static final String IS_SERVICE_RELEASE_MODE = "is_drivewell_service_release";
    public static final String PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_KEY = "use_netloc_override";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = true;
    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_KEY = "netloc_override_delay_sec";
    public static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_DEFAULT = "120";
    public static final String PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_KEY = "distance_wifi_trip_start_suppression";
    public static final Boolean PREF_DRIVE_DETECTOR_TRIP_START_SUPPRESSION_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_KEY = "drive_detector_use_phantom_detection";
    public static final Boolean PREF_DRIVE_DETECTOR_USE_PHANTOM_DETECTION_DEFAULT = true;
    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_KEY = "drive_detector_min_distance_from_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_DISTANCE_FROM_PHANTOM_DEFAULT = "100";
    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_KEY = "drive_detector_min_time_since_phantom";
    public static final String PREF_DRIVE_DETECTOR_MIN_TIME_SINCE_PHANTOM_DEFAULT = "1800000";
    public static final String PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_KEY = "drive_detector_allow_mock_phantoms";
    public static final Boolean PREF_DRIVE_DETECTOR_ALLOW_MOCK_PHANTOMS_DEFAULT = true;

    public static final String PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_KEY = "drive_detector_suppress_on_unchanged_wifi";
    public static final Boolean PREF_DRIVE_DETECTOR_SUPPRESS_ON_UNCHANGED_WIFI_DEFAULT = true;


    /**
     * Server half of the SVR switch. isSvrEnabled needs both this flag and the user flag below, so
     * the default false keeps SVR off whatever the user chooses.
     */
    public static final String PREF_ENABLE_SVR_KEY = "cmt_svr_enabled";
    public static final Boolean PREF_ENABLE_SVR_DEFAULT = false;
    /**
     * User half of the SVR switch, defaulting to true. It is not PREF-prefixed, so server pushes
     * cannot change it; setSvrEnabledByClient writes it and then restarts the Bluetooth scan
     * bootstrapper.
     */
    protected static final String USER_ENABLE_SVR_KEY = "user_svr_enabled";
    protected static final Boolean USER_ENABLE_SVR_DEFAULT = true;
    protected static final String PREF_ENABLE_MANUAL_RECORD_KEY = "enable_manual_record";
    protected static final Boolean PREF_ENABLE_MANUAL_RECORD_DEFAULT = false;
    /**
     * setServerConfiguration requires the incoming value for this key to parse as an integer and
     * throws otherwise. Because the key matches the reflection pattern, it is also merged into the
     * main preferences like any other string setting.
     */
    public static final String PREF_CONFIG_VERSION_KEY = "config_version";
    public static final String PREF_CONFIG_VERSION_DEFAULT = "1";
    public static final String PREF_CONFIG_TAG_KEY = "config_tag";
    public static final String PREF_CONFIG_TAG_DEFAULT = "cmt";
    protected static final String PREF_ENABLE_CUSTOM_DRIVE_ID_KEY = "enable_custom_drive_id";
    protected static final Boolean PREF_ENABLE_CUSTOM_DRIVE_ID_DEFAULT = false;
    protected static final String PREF_VTRACK_UPLOAD_PATH_KEY = "datamanager_url_upload_path";
    protected static final String PREF_VTRACK_UPLOAD_PATH_DEFAULT = "/VTrack/mobile/submit";
    protected static final String PREF_ENABLE_BT_AUTO_MODE_KEY = "enable_bt_auto";
    protected static final Boolean PREF_ENABLE_BT_AUTO_MODE_DEFAULT = true;

    protected static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY = "tag_conn_delay_reset_millis";
    /**
     * The delay is in milliseconds, so the default is two minutes.
     * getTagConnectionDelayResetMillis uses the same 120000 as its fallback when the stored string
     * does not parse as a long.
     */
    protected static final String PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT = "120000";

    protected static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY = "tag_conn_delay_not_on_policy_millis";
    protected static final String PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT = "0";

    protected static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY = "tag_conn_delay_primary_driver_millis";
    protected static final String PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT = "0";

    protected static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY = "tag_conn_delay_secondary_driver_millis";
    protected static final String PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT = "0";

    protected static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY = "tag_conn_delay_no_location_or_low_battery_millis";
    protected static final String PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT = "0";

    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY = "tag_black_list_time_for_server_rejection_seconds";
    public static final String PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT = "300";

    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY = "tag_black_list_time_for_general_failure_seconds";
    public static final String PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT = "60";

    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_KEY = "tag_trip_wait_end_min_speed";
    public static final String PREF_TAG_TRIP_WAIT_END_MIN_SPEED_DEFAULT = "9";


    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_KEY = "tag_trip_wait_end_max_delay";
    public static final String PREF_TAG_TRIP_WAIT_END_MAX_DELAY_DEFAULT = "600000";

    public static final String PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY = "enable_phone_telematics_logging";
    /**
     * These two logging flags are mirrored into static fields by setPhoneTelematicsLogging, so the
     * static getters see a change only after writeConfig or singleton creation refreshes them.
     */
    public static final Boolean PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT = true;
    public static final String PREF_ENABLE_LOCATION_LOGGING_KEY = "enable_location_logging";
    public static final Boolean PREF_ENABLE_LOCATION_LOGGING_DEFAULT = false;
    public static final String PREF_ENABLE_TAG_TELEMATICS_LOGGING_KEY = "enable_tag_telematics_logging";
    public static final Boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;

    protected static final String PREF_ENABLE_DOCKED_AUTO_MODE_KEY = "enable_docked_auto";
    protected static final Boolean PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT = true;
    protected static final String PREF_ENABLE_KEYSTORE_KEY = "enable_keystore";
    /**
     * Keystore use also requires API 23 or later. isKeystoreEnabled ANDs the SDK level with this
     * flag, so on older devices the default true has no effect.
     */
    protected static final Boolean PREF_ENABLE_KEYSTORE_DEFAULT = true;

    public static final String VERSION_KEY = "app_version";
    /**
     * Saved version code. initVersion compares it with the package's current code, and reading -1
     * when the key is absent marks that no version has been recorded yet.
     */
    protected static final String VERSION_CODE_KEY = "app_version_code";
    /**
     * Version name override set through setAppVersion. When present, initVersion stores it in
     * place of the package's version name, while the version code still comes from the package.
     */
    protected static final String VERSION_OVERRIDE_KEY = "app_version_override";
    public static final String PREF_HASH_BLUETOOTH_DEVICE_NAME_KEY = "hash_bluetooth_device_name";
    public static final Boolean PREF_HASH_BLUETOOTH_DEVICE_NAME_DEFAULT = true;
    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_KEY = "clog_time_before_ship_msecs";
    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_DEFAULT = "21600000"; // 6 hours

    /**
     * Preference file holding the app overrides written by setConfigurationDefaults. writeConfig
     * lays it beneath the "cmt_sdk_server_config" file, so a server value for the same key wins.
     */
    private static final String APP_PREFS_FILE = "cmt_sdk_app_config";
    protected static final String SDK_PREF_FILE = "CMT_prefs";
    protected static final String PREF_MIGRATED_FLAG = "prefs_migrated";

    /**
     * Plain-text location of the user secret. reinitialize removes an empty value. When Keystore
     * is enabled, setUserID removes this key after a successful Keystore write, and getUserSecret
     * falls back to Keystore only when this key is missing.
     */
    private static final String INTERNAL_USER_ID_KEY = "user_id";
    protected static final String PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY = "enable_phone_only_tracking";
    protected static final Boolean PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT = false;
    public static final String PREF_ENABLE_V2_LINKING_COMPAT_KEY = "enable_v2_linking_compatibility_mode";
    public static final Boolean PREF_ENABLE_V2_LINKING_COMPAT_DEFAULT = true;

    public static final String PREF_PHONE_IMPACT_DETECTION_ENABLED_KEY = "phone_impact_detection_enabled";
    public static final Boolean PREF_PHONE_IMPACT_DETECTION_ENABLED_DEFAULT = true;
    public static final String PREF_PHONE_IMPACT_EWMA_ACCEL_ALPHA_KEY = "phone_impact_emwa_accel_alpha_value";
    public static final String PREF_PHONE_IMPACT_EWMA_ACCEL_ALPHA_DEFAULT = "0.1";
    public static final String PREF_PHONE_IMPACT_EWMA_ACCEL_RESET_THRESHOLD_KEY = "phone_impact_emwa_accel_reset_threshold";
    public static final String PREF_PHONE_IMPACT_EWMA_ACCEL_RESET_THRESHOLD_DEFAULT = "20";
    public static final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_THRESHOLD_KEY = "phone_impact_gps_accel_impact_threshold";
    public static final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_THRESHOLD_DEFAULT = "-4.0";
    public static final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_WINDOW_SECONDS_KEY = "phone_impact_gps_accel_impact_window_seconds";
    public static final String PREF_PHONE_IMPACT_GPS_ACCEL_IMPACT_WINDOW_SECONDS_DEFAULT = "10";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_THRESHOLD_KEY = "phone_impact_net_accel_impact_threshold";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_THRESHOLD_DEFAULT = "1.5";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_WINDOW_SECONDS_KEY = "phone_impact_net_accel_impact_window_seconds";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_IMPACT_WINDOW_SECONDS_DEFAULT = "10";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_STOPPED_THRESHOLD_KEY = "phone_impact_net_accel_stopped_threshold";
    public static final String PREF_PHONE_IMPACT_NET_ACCEL_STOPPED_THRESHOLD_DEFAULT = "1.0";
    public static final String PREF_PHONE_IMPACT_SECONDS_STOPPED_THRESHOLD_KEY = "phone_impact_seconds_stopped_threshold";
    public static final String PREF_PHONE_IMPACT_SECONDS_STOPPED_THRESHOLD_DEFAULT = "30";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_STOPPED_THRESHOLD_KEY = "phone_impact_gps_speed_stopped_threshold";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_STOPPED_THRESHOLD_DEFAULT = "1.0";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_THRESHOLD_KEY = "phone_impact_gps_speed_threshold";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_THRESHOLD_DEFAULT = "13.4";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_WINDOW_SECONDS_KEY = "phone_impact_gps_speed_window_seconds";
    public static final String PREF_PHONE_IMPACT_GPS_SPEED_WINDOW_SECONDS_DEFAULT = "60";

    public static final String PREF_DRIVE_DETECTOR_S_THR_S_KEY = "drive_detector_s_thr_s";
    public static final String PREF_DRIVE_DETECTOR_S_THR_S_DEFAULT = "60";
    public static final String PREF_DRIVE_DETECTOR_S_THR_E_KEY = "drive_detector_s_thr_e";
    public static final String PREF_DRIVE_DETECTOR_S_THR_E_DEFAULT = "150";
    public static final String PREF_DRIVE_DETECTOR_B_S_KEY = "drive_detector_b_s";
    public static final String PREF_DRIVE_DETECTOR_B_S_DEFAULT = "30";
    public static final String PREF_DRIVE_DETECTOR_B_E_KEY = "drive_detector_b_e";
    public static final String PREF_DRIVE_DETECTOR_B_E_DEFAULT = "90";
    public static final String PREF_DRIVE_DETECTOR_Z_STILL_KEY = "drive_detector_z_still";
    public static final String PREF_DRIVE_DETECTOR_Z_STILL_DEFAULT = "90";

    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_KEY = "drive_detector_ignore_walk_speed";
    public static final String PREF_DRIVE_DETECTOR_IGNORE_WALK_SPEED_DEFAULT = "11";

    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_KEY = "drive_detector_w_on_foot";
    public static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_DEFAULT = "0.8";
    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_KEY = "drive_detector_w_on_bicycle";
    public static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_DEFAULT = "0.2";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_KEY = "drive_detector_w_still_d";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_D_DEFAULT = "-0.1";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_KEY = "drive_detector_w_still_u";
    public static final String PREF_DRIVE_DETECTOR_W_STILL_U_DEFAULT = "0.5";
    public static final String PREF_DRIVE_DETECTOR_W_TILTING_KEY = "drive_detector_w_tilting";
    public static final String PREF_DRIVE_DETECTOR_W_TILTING_DEFAULT = "0.1";
    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_KEY = "drive_detector_w_unknown";
    public static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_DEFAULT = "0.2";

    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_KEY = "drive_detector_c_min_in_vehicle";
    public static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_DEFAULT = "1";

    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_KEY = "drive_detector_periodic_check_ms";
    public static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_DEFAULT = "300000"; // five minutes

    // Battery critical level to prevent start a trip
    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY = "drive_detector_min_battery_level_to_start_drive";
    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT = "10";

    protected static final String PREF_ALLOW_CALL_STATE_MONITORING_KEY = "allow_call_state_monitoring";
    protected static final Boolean PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT = false;
    /**
     * If true, developers are allows to start trips manually.
     */
    public static final String  PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING = "allow_developers_to_start_trips_for_testing";
    public static final Boolean PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT = true;

    public static final String PREF_TAG_FORCE_BT4_KEY = "tag_force_bt4";

    public static final String PREF_TAG_SEND_KEEPALIVE_KEY = "tag_send_keepalive";
    public static final Boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;

    public static final String PREF_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_KEY = "tag_activation_negative_indication_timeout_seconds";
    public static final String PREG_TAG_ACTIVATION_NEGATIVE_INDICATION_TIMEOUT_SECONDS_DEFAULT = "0";

    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY = "automatic_location_post_period_ms";
    /**
     * A negative period turns automatic location posting off: areAutomaticLocationUpdatesEnabled
     * is true only for values of 0 or more. So the default "-1" disables it, and any stored "0" or
     * larger enables it.
     */
    public static final String PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT = "-1";

    /** If enabled, send location after tag drives */
    public static final String PREF_ENABLE_POST_TAG_LOCATION_KEY = "enable_post_tag_location";
    public static final Boolean PREF_ENABLE_POST_TAG_LOCATION_DEFAULT = true;

    /** List of tag company ids. */
    public static final String PREF_TAG_COMPANY_CSV_KEY = "tag_company_id_csv";
    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_KEY = "tag_company_id_cache_duration";
    public static final String PREF_TAG_COMPANY_ID_CACHE_DURATION_DEFAULT = "14400000";

    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_KEY = "drive_detector_startmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_DEFAULT = "300000";  // five minutes in ms
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_KEY = "drive_detector_startmonitor_timeout_key";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_DEFAULT = "120000"; // two minutes in ms
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_KEY = "drive_detector_startmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_DEFAULT = "30";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_KEY = "drive_detector_startmonitor_gpsspd_spd_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_DEFAULT = "3";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_startmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_startmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "1000";

    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_KEY = "drive_detector_trafficmonitor_s_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_DEFAULT = "50";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_KEY = "drive_detector_trafficmonitor_gps_checkdur";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_DEFAULT = "20000";  // twenty seconds in ms
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_KEY = "drive_detector_trafficmonitor_ramp_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_DEFAULT = "25000";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_KEY = "drive_detector_trafficmonitor_gpsspd_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_DEFAULT = "2";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_trafficmonitor_gpsspd_nonzero_thr";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_trafficmonitor_gps_intersample_time";
    public static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "2000";

    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_KEY = "drive_detector_in_drive_activity_check_ms_key";
    public static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_DEFAULT = "180000"; // three minutes

    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_KEY = "drive_detector_stop_if_no_location_ms_key";
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_DEFAULT = "300000"; // five minutes

    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_KEY = "drive_detector_stop_if_speed_less_than";
    /** speeds under this are considered little enough to trip stop */
    public static final String PREF_DRIVE_DETECTOR_STOP_IF_SPEED_LESS_THAN_DEFAULT = "1";

    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_KEY = "drive_detector_stop_if_recent_distance_less_than_x_meters";
    public static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_DEFAULT = "50";  // 50 meters

    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_KEY = "drive_detector_recent_gps_window_ms";
    public static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_DEFAULT = "300000";   // five minutes

    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_KEY = "drive_detector_assume_still_after_ms";
    public static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_DEFAULT = "299000";   // five minutes minus one second

    public static final String PREF_DRIVE_DETECTOR_WIFI_LOSS_DISTANCE_KEY = "drive_detector_wifi_loss_distance";
    public static final String PREF_DRIVE_DETECTOR_WIFI_LOSS_DISTANCE_DEFAULT = "250";

    public static final String PREF_ENABLE_IMPACT_ALERT_KEY = "enable_impact_alert";
    public static final Boolean PREF_ENABLE_IMPACT_ALERT_DEFAULT = true;
    protected static final String PREF_IMPACT_ALERT_BEFORE_SENDING_KEY = "impact_alert_warn_before_sending";
    protected static final Boolean PREF_IMPACT_ALERT_BEFORE_SENDING_DEFAULT = false;
    protected static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_KEY = "impact_alert_time_to_send";
    protected static final String PREF_IMPACT_ALERT_DELAY_BEFORE_SEND_DEFAULT = "10000";
    protected static final String PREF_IMPACT_TIMER_EXTENSION_SECONDS_KEY = "impact_timer_extension_seconds";
    protected static final String PREF_IMPACT_TIMER_EXTENSION_SECONDS_DEFAULT = "120";
    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY = "run_service_foreground_memory_class_max";
    /**
     * initServiceForeground compares ActivityManager.getMemoryClass, which is in megabytes,
     * against this threshold. A device whose class is below 128 gets the user foreground setting
     * defaulted to true.
     */
    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT = "128";

    /**
     * Verbose logcat and toast switches are local developer flags. They are not PREF-prefixed, so
     * configuration merges leave them alone, and they default to false when never set.
     */
    protected static final String VERBOSE_LOGCAT = "VERBOSE_LOGCAT";
    private static final String CAN_SHOW_TOASTS = "CAN_SHOW_TOASTS";
    /**
     * Stored as a string set rather than a string. customizeService writes it with putStringSet or
     * removes it, and getValidCountries returns null when no set is stored.
     */
    protected static final String VALID_COUNTRIES = "com.talvario.drivewell.countryCode.valid";

    protected static final String PREF_MAX_APP_FOREGROUND_ELAPSED_KEY = "max_app_foreground_elapsed";
    protected static final String PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT = "86400000"; // 24 hr

    protected static final String ENABLE_ANY_DRIVE_DETECTION_KEY = "any_drive_detection_enabled";
    /**
     * Client-side master switch, declared as a primitive boolean. isDriveDetectionAllowedByClient
     * reads it, and setDriveDetectionActive is the setter that changes it and broadcasts.
     */
    protected static final boolean ENABLE_ANY_DRIVE_DETECTION_DEFAULT = true;

    protected static final String PREF_DISABLE_AUTO_DETECT_KEY = "disable_auto_detect";
    /**
     * Server-side kill switch for automatic detection. A stored true makes
     * isDriveDetectionAllowedByServer return false, and the absence of the key is treated as
     * allowed.
     */
    protected static final Boolean PREF_DISABLE_AUTO_DETECT_DEFAULT = false;

    public static final String PREF_SVR_LOCATION_TIMEOUT_KEY = "svr_location_timeout";
    public static final String PREF_SVR_LOCATION_TIMEOUT_DEFAULT = "120000"; // 2 min

    public static final String PREF_SVR_SUPPRESS_PERIOD_KEY = "svr_suppress_period";
    public static final String PREF_SVR_SUPPRESS_PERIOD_DEFAULT = "900000"; // 15 min

    protected static final String PREF_ENABLE_S3_DOWNLOAD_RESULT_KEY = "s3_download_trip_results";
    protected static final Boolean PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT = true;

    public static final String TAG_DEFAULT_UUID_KEY = "tag_default_uuid";

    protected static final String PREF_TAG_ENCRYPTION_MODE_KEY = "tag_encryption_mode";
    /**
     * The recognised values are "always_encrypt" and "optional_encrypt". getTagEncryptionMode maps
     * any other string, including a misspelt server value, to NEVER.
     */
    protected static final String PREF_TAG_ENCRYPTION_MODE_DEFAULT = "optional_encrypt";

    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_KEY = "datamanager_config_update_delay";
    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_DEFAULT = "43200000"; // 12 hrs

    public static final String PREF_MAX_VIEW_LOCATIONS_KEY = "max_view_locations";
    public static final String PREF_MAX_VIEW_LOCATIONS_DEFAULT = "250";

    protected static final String PREF_MAX_DISTANCE_FORCE_GEOCODING_KEY = "max_distance_force_geocoding";
    protected static final String PREF_MAX_DISTANCE_FORCE_GEOCODING_DEFAULT = "100000";
    protected static final String PREF_MIN_DISTANCE_GEOCODING_KEY = "min_distance_geocoding";
    protected static final String PREF_MIN_DISTANCE_GEOCODING_DEFAULT = "10000";

    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_KEY = "number_days_to_keep_trip";
    public static final String PREF_NUMBER_DAY_TO_KEEP_TRIP_DEFAULT = "30";

    protected static final String PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_KEY = "log_redundant_distraction_events";
    protected static final Boolean PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT = false;

    /** To enable/disable panic button feature */
    protected static final String PANIC_BUTTON_ENABLED_KEY = "panic_button_enabled";
    protected static final Boolean PANIC_BUTTON_ENABLED_DEFAULT = false;

    /** To enable/disable alerting before sending a panic alert */
    public static final String PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_KEY = "panic_button_alert_before_sending";
    public static final Boolean PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_DEFAULT = true;
    public static final String PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_KEY = "panic_button_time_to_send";
    public static final String PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_DEFAULT = "10000";

    public static final String PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_KEY = "panic_button_min_elapsed_screen_change";
    public static final String PREF_PANIC_BUTTON_MIN_ELAPSED_SCREEN_DEFAULT = "100";

    /** Parameter to control panic alarm */
    public static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_KEY = "panic_button_count_for_alarm";
    public static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_DEFAULT = "5";
    public static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_KEY = "panic_button_millis_for_alarm";
    public static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_DEFAULT = "8000";

    protected static final String PREF_ENABLE_PASSIVE_LOCATION_KEY = "enable_passive_location";
    protected static final Boolean PREF_ENABLE_PASSIVE_LOCATION_DEFAULT = true;

    /** To enable/disable delete trip after upload */
    protected static final String PREF_IS_DELETE_TRIP_AFTER_UPLOAD_KEY = "set_trips_to_delete_after_upload";
    protected static final Boolean PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT = false;

    protected static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_KEY = "json_stream_max_age_force_upload";
    protected static final String PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_DEFAULT = "259200000";
    protected static final String PREF_JSON_STREAM_MAX_FILE_SIZE_KEY = "json_stream_max_file_size";
    protected static final String PREF_JSON_STREAM_MAX_FILE_SIZE_DEFAULT = "65536";

    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_KEY = "wifi_max_logger_ap_num";
    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_DEFAULT = "5";

    public static final String PREF_NEGOTIATION_COMMAND_KEY = "negotiation_command";

    /** To enable/disable location store locally feature */
    protected static final String PREF_STORE_LOCATION_LOCALLY_ENABLED_KEY = "store_location_locally";
    protected static final Boolean PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT = true;

    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_KEY = "panic_button_alarm_period";
    public static final String PREF_PANIC_BUTTON_ALARM_PERIOD_DEFAULT = "300000";

    public static final String PREF_USE_FILTERENGINE_IMPACT_DATA_KEY = "use_filterengine_impact_data";
    public static final Boolean PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT = true;

    /**
     * The application context, taken in the constructor, so the long-lived singleton does not hold
     * on to whichever context first created it.
     */
    private final Context mContext;
    /**
     * Main preferences obtained from Sp. Every getter reads here, writeConfig writes the merged
     * configuration here, and the identity methods store ids here.
     */
    private final SharedPreferences mPrefs;
    /**
     * Read once from the sdk_version_tag string resource during construction and returned
     * unchanged by getSdkVersion.
     */
    final String SDK_VERSION;

    // null before API 23
    private final KeystoreHelper mKeystore;

    /**
     * Static copies of two logging flags, so code without the instance can query them.
     * setPhoneTelematicsLogging refreshes them at creation and after every writeConfig; edits made
     * to the preferences by other means are not reflected until one of those runs.
     */
    private static boolean sIsPhoneTelematicsLoggingEnabled = true;
    private static boolean sIsLocationLoggingEnabled = false;

    /**
     * Uses Sp.get(c) as the backing preferences. The context matters only on the very first call;
     * later calls return the existing instance whatever context they pass.
     */
    public static AppConfiguration getConfiguration(Context c) {
        return getConfiguration(c, Sp.get(c));
    }

    /**
     * Synchronized on the class, so concurrent first calls produce a single instance. The static
     * logging flags are seeded from the new instance's preferences immediately after construction.
     */
    private static synchronized AppConfiguration getConfiguration(Context c, SharedPreferences sdkPrefs) {
        if (sConfiguration == null) {
            sConfiguration = new AppConfiguration(c, sdkPrefs);
            setPhoneTelematicsLogging(sConfiguration.mPrefs);
        }
        return sConfiguration;
    }

    /**
     * Call this after {@link #getConfiguration(Context)} or else you will throw.
     */
    public static synchronized AppConfiguration getConfiguration() {
        // Throws IllegalArgumentException rather than creating an instance, because no context is
        // available here to build one.
        if (sConfiguration == null) {
            throw new IllegalArgumentException("Must use getConfiguration(Context) at least once before using this method.");
        }
        return sConfiguration;
    }

    /**
     * Construction runs reinitialize. Creating the singleton therefore reads package info, may
     * generate and commit a device id, may write the foreground and session preferences, and
     * starts TrustKitManager, all before the static field is assigned.
     */
    private AppConfiguration(Context c, SharedPreferences prefs) {
        mContext = c.getApplicationContext();
        mPrefs = prefs;
        SDK_VERSION = c.getString(R.string.sdk_version_tag);

        // The Keystore helper is created only on API 23 (M) and above. Below that mKeystore stays
        // null, and isKeystoreEnabled returns false, which keeps callers away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeystore = KeystoreHelper.get(c);
        } else {
            mKeystore = null;
        }

        reinitialize();
    }

    /**
     * Drop an empty stored user id and (re)initialize version, device id, service mode and session id.
     */
    @Override
    synchronized public void reinitialize() {
        final String empty = mPrefs.getString(INTERNAL_USER_ID_KEY, null);
        // A stored empty secret would make getUserSecret return a non-null value and
        // isAuthenticated true. It is removed here, before initializeSessionId reads the secret
        // further down.
        if (empty != null && (empty.isEmpty() || empty.equals(""))) {
            CLog.w(TAG, "Clearing empty user id");
            mPrefs.edit().remove(INTERNAL_USER_ID_KEY).apply();
        }
        // initializeSessionId runs last because it reads the user secret, which the empty-id
        // cleanup above may have just removed. getUserSecret may also log the user out through
        // setUserID.
        initVersion();
        initDeviceID();
        initServiceForeground();
        initTrustKitInstance();
        initializeSessionId();
    }

    /**
     * Get default values for preferences
     * @return Map of key to default value
     */
    private HashMap<String, Object> getDefaults() {
        // Builds the map of known settings in two reflective passes over this class's own fields.
        // The first pass maps each PREF...KEY constant name to its preference key and seeds that
        // key with a String placeholder. The second finds PREF...DEFAULT fields, rebuilds the
        // matching KEY constant name, and replaces the placeholder with the default's value. For
        // example, PREF_ENABLE_SVR_DEFAULT yields group "PREF_ENABLE_SVR_", then
        // "PREF_ENABLE_SVR_KEY", then key "cmt_svr_enabled", which maps to Boolean false.
        final Field fields[] = AppConfiguration.class.getDeclaredFields();
        final HashMap<String, Object> m = new HashMap<>();
        final HashMap<String, String> keys = new HashMap<>();

        final Pattern privateKey = Pattern.compile("^(PREF.*)KEY$");
        for (Field f : fields) {
            // protected static final or public static final
            final int mod = f.getModifiers();
            // The modifier bits must equal one of the two combinations exactly, regardless of
            // declaration order. Private fields, or fields missing static or final, are skipped,
            // so private constants such as APP_PREFS_FILE never become settings.
            if (mod != (Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL) &&
                    mod != (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) {
                continue;
            }
            if (privateKey.matcher(f.getName()).find()) {
                try {
                    String prefKey = f.getName();
                    // Static fields are read with a null instance. A non-String value would throw
                    // a cast exception, which is logged, and that field is skipped.
                    String k = (String)f.get(null);
                    keys.put(prefKey, k);
                    // A key with no matching DEFAULT constant keeps the String placeholder. It
                    // still counts as a known string-typed setting, as with
                    // PREF_TAG_COMPANY_CSV_KEY.
                    m.put(k, "");
                }
                catch (Exception e) {
                    CLog.e(TAG, "getDefaults", e);
                }
            }
        }

        // This pass does not filter by modifiers, and it relies on the key map built above to turn
        // the DEFAULT constant's name into the stored preference key.
        final Pattern privateDefault = Pattern.compile("^(PREF.*)DEFAULT$");
        for (Field f : fields) {
            Matcher mm = privateDefault.matcher(f.getName());
            if (mm.find()) {
                try {
                    String temp = mm.group(1);
                    temp += "KEY";
                    String k = keys.get(temp);

                    final Class c = f.getType();
                    // Defaults declared as wrapper Boolean have field type Boolean.class, not
                    // boolean.class. They therefore fall through to the final branch and are
                    // stored as Boolean objects, which is what the instanceof Boolean checks in
                    // the merge code rely on.
                    if (boolean.class == c) {
                        m.put(k, f.getBoolean(null));
                    }
                    else if (int.class == c) {
                        m.put(k, f.getInt(null));
                    }
                    else if (long.class == c) {
                        m.put(k, f.getLong(null));
                    }
                    else {
                        m.put(k, f.get(null));
                    }
                }
                catch (Exception e) {
                    CLog.e(TAG, "getDefaults", e);
                }
            }
        }

        return m;
    }

    /**
     * Copies every entry into the given editor with the putter that matches its runtime type, then
     * applies. The destination is not cleared, so keys present only in the destination survive,
     * and on a shared key the source value wins.
     */
    static public void copySharedPreferences(SharedPreferences from, SharedPreferences.Editor to) {
        for (Map.Entry<String, ?> entry : from.getAll().entrySet()) {
            final Object val = entry.getValue();
            final String key = entry.getKey();

            if (val instanceof String) {
                to.putString(key, (String) val);
            } else if (val instanceof Set) {
                Set<String> newSet = (Set<String>) val;
                to.putStringSet(key, newSet);
            } else if (val instanceof Integer) {
                to.putInt(key, (Integer) val);
            } else if (val instanceof Long) {
                to.putLong(key, (Long) val);
            } else if (val instanceof Float) {
                to.putFloat(key, (Float) val);
            } else if (val instanceof Boolean) {
                to.putBoolean(key, (Boolean) val);
            }
        }
        to.apply();
    }

    /**
     * Accepts server-pushed settings as strings, keeps only keys known to getDefaults, converts
     * boolean settings, replaces the whole server preference file with the result, and then
     * rebuilds the main preferences through writeConfig.
     */
    public void setServerConfiguration(HashMap<String, String> m) {
        final HashMap<String, Object> overrides = new HashMap<String, Object>();
        // A missing version only logs a warning. A present but non-integer version throws before
        // anything is written, so neither the server file nor the main preferences change.
        if (!m.containsKey(PREF_CONFIG_VERSION_KEY)) {
            CLog.w(TAG, "Missing version key");
        }
        else {
            try {
                Integer.parseInt(m.get(PREF_CONFIG_VERSION_KEY));
            }
            catch (NumberFormatException nfe) {
                CLog.e(TAG, "Config version not integer");
                throw new RuntimeException("Value of config_version key must be an integer.");
            }
        }

        final HashMap<String, Object> defaults = getDefaults();

        // only grab config values that we have defaults for
        for (String k : m.keySet()) {
            // Keys without a default are dropped silently, so a server cannot introduce new keys
            // or touch keys without the PREF prefix.
            if (defaults.containsKey(k)) {
                // boolean values arrive as strings
                if (defaults.get(k) instanceof Boolean) {
                Boolean boolVal = false;
                if (m.get(k).equals("true") || m.get(k).equals("on")) {
                boolVal = true;
                }
                else if (m.get(k).equals("false") || m.get(k).equals("off")) {
                boolVal = false;
                }
                overrides.put(k, boolVal);
                }
                else {
                // Non-boolean values are kept as the received String. Numeric checks happen only
                // later, when a getter parses them and falls back on failure.
                overrides.put(k, m.get(k));
                }
            }
        }

        final SharedPreferences serv = mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);
        // Clearing first makes the server file hold exactly this push. A key the server stopped
        // sending is dropped, and a matching app override or the compiled default shows through
        // again.
        writeSharedPreferences(serv, overrides, true); // make sure that anything that wasn't here is cleared
        writeConfig("server");
    }

    @Override
    public void setConfigurationDefaults(HashMap<String, Object> overrides, boolean useRemoteConfig) {
        if (overrides == null) {
            throw new RuntimeException("setConfigurationDefaults: overrides cannot be null");
        }
        final boolean curRemoteConfig = mPrefs.getBoolean(ENABLE_REMOTE_CONFIG_KEY, ENABLE_REMOTE_CONFIG);
        if (useRemoteConfig != curRemoteConfig) {
            // Turning remote config off stores false and wipes the server file, so the merge below
            // sees only app overrides. Turning it on merely removes the flag, and server values
            // return only when setServerConfiguration runs again.
            if (!useRemoteConfig) {
                mPrefs.edit().putBoolean(ENABLE_REMOTE_CONFIG_KEY, false).apply();
                final SharedPreferences serv = mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);
                serv.edit().clear().apply();
                CLog.i(TAG, "Remote config disabled");
            }
            else {
                mPrefs.edit().remove(ENABLE_REMOTE_CONFIG_KEY).apply();
            }
        }

        // only grab config values that we have defaults for
        final HashMap<String, Object> toWrite = new HashMap<>();
        final HashMap<String, Object> defaults = getDefaults();
        for (String k : overrides.keySet()) {
            if (defaults.containsKey(k)) {
                Object dd = defaults.get(k);
                Object vv = overrides.get(k);
                // The value's class must equal the default's class exactly: Boolean for flags,
                // String for everything else. For example, Integer 300 for a numeric setting is
                // logged and ignored, while "300" is accepted.
                if (dd.getClass().equals(vv.getClass())) {
                    toWrite.put(k, vv);
                }
                else {
                    CLog.w(TAG, "Ignoring config " + k + "->" + vv + " - class error. Expecting " + dd.getClass() + ",  supplied " + vv.getClass());
                }
            }
            else {
                CLog.w(TAG, "Ignoring unknown key " + k + "->" + overrides.get(k));
            }
        }

        final SharedPreferences sdk = mContext.getSharedPreferences(APP_PREFS_FILE, Context.MODE_PRIVATE);
        // The clear flag makes this call replace all earlier app overrides rather than add to
        // them.
        writeSharedPreferences(sdk, toWrite, true);
        writeConfig("override");
    }

    /**
     * log new config and copy it over
     * @see #setConfigurationDefaults(HashMap, boolean)
     */
    private void writeConfig(String why) {
        // Merges the two override files into the main preferences. The keys affected are exactly
        // those from getDefaults, and the change is logged in one line.
        final HashMap<String, Object> serv = new HashMap<>();
        final SharedPreferences server = mContext.getSharedPreferences("cmt_sdk_server_config", Context.MODE_PRIVATE);
        final SharedPreferences sdk = mContext.getSharedPreferences(APP_PREFS_FILE, Context.MODE_PRIVATE);

        // server values take precedence over app overrides
        for (Map.Entry<String, ?> entry : sdk.getAll().entrySet()) {
            // App overrides are loaded first and server values second, so on a shared key the
            // server value replaces the app value in the merged map.
            serv.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, ?> entry : server.getAll().entrySet()) {
            serv.put(entry.getKey(), entry.getValue());
        }

        final StringBuilder sb = new StringBuilder();
        final HashMap<String, Object> defaults = getDefaults();
        final SharedPreferences.Editor ed = mPrefs.edit();
        // Keys outside getDefaults, such as user ids, the device id and version keys, are neither
        // written nor removed here.
        for (String k : defaults.keySet()) {
            try {
                if (serv.containsKey(k)) {
                    sb.append(" [");
                    sb.append(k);
                    sb.append("=>");
                    sb.append(serv.get(k));
                    sb.append("]");

                    // The stored type follows the default, not the merged value. A merged value of
                    // the wrong type throws on the cast, is logged for that key, and leaves that
                    // key untouched while the loop continues.
                    if (defaults.get(k) instanceof Boolean) {
                        ed.putBoolean(k, (Boolean) serv.get(k));
                    }
                    else {
                        ed.putString(k, (String) serv.get(k));
                    }
                }
                else {
                    // A known key present in neither layer is removed from the main preferences,
                    // so its getter falls back to the compiled default. The log marks such keys
                    // with "X".
                    if (mPrefs.contains(k)) {
                        sb.append(" [X ");
                        sb.append(k);
                        sb.append("]");
                        ed.remove(k);
                    }
                }
            }
            catch (Exception e) {
                CLog.e(TAG, "writeConfig key=" + k, e);
            }
        }
        ed.apply();

        CLog.i(TAG, "config " + why + " " + sb.toString());
        // apply updates the in-memory preferences at once, so the static logging flags can be
        // refreshed here from the new values.
        setPhoneTelematicsLogging(mPrefs);
    }

    /**
     * Writes each value with the putter for its runtime type and treats anything unmatched as a
     * String. With clear set, Editor.clear is performed before the puts when the edit is applied,
     * whatever the call order, so the file ends up holding exactly the given settings.
     */
    private void writeSharedPreferences(SharedPreferences prefs, HashMap<String, Object> settings, boolean clear) {
        final SharedPreferences.Editor ed = prefs.edit();
        if (clear) {
            ed.clear();
        }
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            final String k = entry.getKey();
            final Object v = entry.getValue();

            if (v instanceof Boolean) {
                ed.putBoolean(k, (Boolean) v);
            } else if (v instanceof Integer) {
                ed.putInt(k, (Integer) v);
            } else if (v instanceof Long) {
                ed.putLong(k, (Long) v);
            } else if (v instanceof Double) {
                ed.putFloat(k, (Float) v);
            } else {
                ed.putString(k, (String) v);
            }
        }
        ed.apply();
    }

    @Override
    public boolean isUploadOnWifiOnly() {
        final boolean val = mPrefs.getBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, ENABLE_UPLOAD_ON_WIFI_ONLY_DEFAULT);
        return val;
    }

    @Override
    public void setUploadOnWifiOnly(boolean enable) {
        // An unchanged value returns early, so no fraud event is logged and no upload is
        // rescheduled.
        if (isUploadOnWifiOnly() == enable) {
            return;
        }
        CLog.i(TAG, "setUploadOnWifiOnly: " + enable);
        mPrefs.edit().putBoolean(ENABLE_UPLOAD_ON_WIFI_ONLY_KEY, enable).apply();

        // Records the change as a fraud-tracking event, then reschedules trip upload so the new
        // network rule is used.
        TelemetryLogger.logFraud(new FraudTuple(enable ? FraudTuple.FraudEvent.UPLOAD_WIFI_ONLY_ON :
                FraudTuple.FraudEvent.UPLOAD_WIFI_ONLY_OFF));
        TickUploadJobService.scheduleTripUpload(mContext, true);
    }

    @Override
    public boolean isRunningServiceInForegroundPreferred() {
        final boolean forcedFg = mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
        final boolean userFg = mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
        final boolean bground = doesServiceRunInBackground();
        // Running in background overrides both foreground flags. Otherwise either flag is enough:
        // for example, forced false with the user setting true gives true.
        return !bground && (forcedFg || userFg);
    }

    @Override
    public boolean isUserPreferenceServiceForeground() {
        return mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false);
    }

    @Override
    public boolean isServiceForegroundForced() {
        return mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
    }

    /** arg will set the {@link #SERVICE_FOREGROUND_USER_SETTING}. */
    @Override
    public void setUserPreferenceForServiceForeground(boolean runInForeground) {
        if (runInForeground == mPrefs.getBoolean(SERVICE_FOREGROUND_USER_SETTING, false)) {
            return;
        }
        CLog.i(TAG, "setUserPreferenceForServiceForeground changing to " + runInForeground);
        mPrefs.edit().putBoolean(SERVICE_FOREGROUND_USER_SETTING, runInForeground).apply();

        final Intent intent = new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        // Turning foreground on starts through AutoStartReceiver.launch with the settings-changed
        // intent. Turning it off only sends that intent as a local broadcast.
        if (runInForeground) {
            AutoStartReceiver.launch(mContext, intent);
        }
        else {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public void setRunServiceInBackground(boolean enable){
        if (enable == mPrefs.getBoolean(RUN_SERVICE_IN_BACKGROUND, false)) {
            return;
        }
        CLog.i(TAG, "setRunServiceInBackground changing to " + enable);
        mPrefs.edit().putBoolean(RUN_SERVICE_IN_BACKGROUND, enable).apply();
    }

    @Override
    public boolean doesServiceRunInBackground() {
        return mPrefs.getBoolean(RUN_SERVICE_IN_BACKGROUND, false);
    }

    /**
     * Determines if panic button functionality is active.
     */
    @Override
    public boolean isPanicButtonEnabled() {
        return mPrefs.getBoolean(PANIC_BUTTON_ENABLED_KEY, PANIC_BUTTON_ENABLED_DEFAULT);
    }

    @Override
    public void setPanicButtonEnabled(boolean panicButtonEnabled) {
        // Writes and broadcasts only when the value changes, so repeated calls with the same value
        // send nothing.
        if (isPanicButtonEnabled() != panicButtonEnabled) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(PANIC_BUTTON_ENABLED_KEY, panicButtonEnabled);
            ed.apply();

            Intent intent = new Intent("com.talvario.action.ACTION_UI_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    @Override
    public long getPanicButtonDelayBeforeSending() {
        // Returns 0 when the pre-send alert is disabled, meaning the alert goes out immediately.
        // Otherwise the stored delay string is parsed as a long, with 10000 used if it does not
        // parse.
        if (!mPrefs.getBoolean(PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_KEY, PREF_PANIC_BUTTON_ALERT_BEFORE_SENDING_DEFAULT)) {
            return 0;
        }
        return getPreferenceAsLong(mPrefs, 10000, PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_KEY, PREF_PANIC_BUTTON_DELAY_BEFORE_SEND_DEFAULT);
    }

    /**
     * Set the active drive detector.
     * @param ddt The detector type. {@link DriveDetectorType#TAG} requires BTLE support.
     * @return True if able to set to the requested value, false if not.
     */
    @Override
    public boolean setActiveDriveDetector(DriveDetectorType ddt) {
        // The BTLE check runs before the equality check, so TAG is refused on a device without
        // BTLE even if TAG is already the stored detector.
        if (ddt == DriveDetectorType.TAG && !TagConstants.deviceSupportsBTLE()) {
            CLog.e(TAG, "setActiveDriveDetector: Failed to change to BTLE Tag: not supported");
            return false;
        }
        if (ddt == getActiveDriveDetector()) {
            return true;
        }
        CLog.i(TAG, "setActiveDriveDetector " + ddt);

        // Stores the detector's numeric code rather than its name. getActiveDriveDetector converts
        // it back with getEnum.
        Sp.get().edit().putInt(ACTIVE_DRIVE_DETECTOR_KEY, DriveDetectorType.getCode(ddt)).apply();
        broadcastConfigurationChanged();
        return true;
    }

    /**
     * Get the externally visible drive detector.
     */
    @Override
    public DriveDetectorType getActiveDriveDetector() {
        return DriveDetectorType.getEnum(mPrefs.getInt(ACTIVE_DRIVE_DETECTOR_KEY, ACTIVE_DRIVE_DETECTOR_DEFAULT));
    }

    @Override
    public void setDriveDetectionActive(boolean enable, String reason) {
        // Compares against the stored client flag only, not the combined state. The logged
        // isDriveDetectionActive value is the combined state before this change is written.
        if (enable != mPrefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT)) {
            boolean curEnable = isDriveDetectionActive();
            CLog.i(TAG, "setDriveDetectionActive: active=" + enable + " reason=" + reason + " isDriveDetectionActive=" + curEnable);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, enable);
            ed.apply();
            broadcastConfigurationChanged();
        }
    }

    private void broadcastConfigurationChanged() {
        final Intent b = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(b);
    }

    /**
     * If this returns true, then we're allowed to detect driving, so we want to make sure we're listening to sensors.
     * If instead it returns false, then we should disable these sensors.
     * Being different from {@link #isDriveDetectionAllowedByClient()} intentionally.
     */
    @Override
    public boolean isDriveDetectionActive() {
        // All three gates must pass, checked in order: the user is active, the server has not
        // disabled auto-detect, and the client switch is on. The first failing gate returns false.
        UserManager um = UserManager.get(mContext);
        if (!um.isUserActive()) {
            return false;
        }

        if (!isDriveDetectionAllowedByServer()) {
            return false;
        }

        if (!isDriveDetectionAllowedByClient()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isDriveDetectionAllowedByServer() {
        // Only an explicitly stored true blocks detection. An absent key, or a key removed by
        // writeConfig, allows it.
        if (mPrefs.contains(PREF_DISABLE_AUTO_DETECT_KEY) && mPrefs.getBoolean(PREF_DISABLE_AUTO_DETECT_KEY, PREF_DISABLE_AUTO_DETECT_DEFAULT)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDriveDetectionAllowedByClient() {
        return mPrefs.getBoolean(ENABLE_ANY_DRIVE_DETECTION_KEY, ENABLE_ANY_DRIVE_DETECTION_DEFAULT);
    }

    @Override
    public void setRecordBicycleTrips(boolean enable) {
        // The record-bicycle setting is written and broadcast only on an actual change.
        if (isRecordBicycleTrips() != enable) {
            CLog.i(TAG, "setRecordBicycleTrips " + enable);
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putBoolean(RECORD_BICYCLE_KEY, enable);
            ed.apply();
            broadcastConfigurationChanged();
        }
    }

    @Override
    public boolean isRecordBicycleTrips() {
        return mPrefs.getBoolean(RECORD_BICYCLE_KEY, RECORD_BICYCLE_DEFAULT);
    }

    @Override
    public boolean isAllowCallStateMonitoring() {
        return mPrefs.getBoolean(PREF_ALLOW_CALL_STATE_MONITORING_KEY, PREF_ALLOW_CALL_STATE_MONITORING_DEFAULT);
    }

    @Override
    public boolean isRawRecordModeEnabled() {
        return mPrefs.getBoolean(PREF_RECORD_RAW_SENSOR_KEY, PREF_RECORD_RAW_SENSOR_DEFAULT);
    }

    @Override
    public boolean isManualRecordEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_MANUAL_RECORD_KEY, PREF_ENABLE_MANUAL_RECORD_DEFAULT);
    }

    @Override
    public boolean isSvrEnabled() {
        // Both halves must be true. With the defaults (server false, user true) SVR is off.
        if (!isSvrEnabledByServer()) {
            return false;
        }
        if (!isSvrEnabledByClient()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSvrEnabledByServer() {
        return mPrefs.getBoolean(PREF_ENABLE_SVR_KEY, PREF_ENABLE_SVR_DEFAULT);
    }

    @Override
    public boolean isSvrEnabledByClient() {
        return mPrefs.getBoolean(USER_ENABLE_SVR_KEY, USER_ENABLE_SVR_DEFAULT);
    }

    @Override
    public void setSvrEnabledByClient(boolean enabled) {
        if (enabled == isSvrEnabledByClient()) {
            return;
        }
        mPrefs.edit().putBoolean(USER_ENABLE_SVR_KEY, enabled).apply();

        // After the user toggles SVR, the Bluetooth scan bootstrapper is started again.
        BtScanBootstrapper.getInstance(mContext).start();
    }

    @Override
    public boolean isBtAutoEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_BT_AUTO_MODE_KEY, PREF_ENABLE_BT_AUTO_MODE_DEFAULT);
    }

    @Override
    public boolean isCustomDriveIdEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_CUSTOM_DRIVE_ID_KEY, PREF_ENABLE_CUSTOM_DRIVE_ID_DEFAULT);
    }

    @Override
    public boolean isDockedAutoEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_DOCKED_AUTO_MODE_KEY, PREF_ENABLE_DOCKED_AUTO_MODE_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayResetMillis() {
        // Tag delays are stored as strings and parsed as long milliseconds. The numeric argument
        // is used only if the stored or default string fails to parse.
        return getPreferenceAsLong(mPrefs, 120000, PREF_TAG_CONN_DELAY_RESET_MILLIS_KEY, PREF_TAG_CONN_DELAY_RESET_MILLIS_DEFAULT);

    }

    @Override
    public long getTagConnectionDelayNotOnPolicy() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_KEY, PREF_TAG_CONN_DELAY_NOT_ON_POLICY_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayPrimaryDriver() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_PRIMARY_DRIVER_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelaySecondaryDriver() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_KEY, PREF_TAG_CONN_DELAY_SECONDARY_DRIVER_MILLIS_DEFAULT);
    }

    @Override
    public long getTagConnectionDelayLowBatteryOrNoLocation() {
        return getPreferenceAsLong(mPrefs, 0, PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_KEY, PREF_TAG_CONN_DELAY_LOW_BATTERY_OR_NO_LOCATION_MILLIS_DEFAULT);
    }

    @Override
    public int getTagBlacklistTimeServerRejectionSeconds() {
        // Blacklist times pass through getPreferenceAsPositiveInteger. "300" gives 300, "-5" is
        // clamped to 0, and an unparsable value gives the fallback 0.
        return getPreferenceAsPositiveInteger(mPrefs, 0, PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_KEY, PREF_TAG_BLACK_LIST_TIME_SERVER_REJECTION_SECONDS_DEFAULT);
    }

    @Override
    public int getTagBlacklistTimeGeneralFailureSeconds() {
        return getPreferenceAsPositiveInteger(mPrefs, 0, PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_KEY, PREF_TAG_BLACK_LIST_TIME_GENERAL_FAILURE_DEFAULT);
    }

    @Override
    public boolean onlyUploadViaProxy() {
        return mPrefs.getBoolean(PREF_PROXY_UPLOAD_ONLY_KEY, PREF_PROXY_UPLOAD_ONLY_DEFAULT);
    }

    @Override
    public long getMaxAppForegroundElapsed() {
        return getPreferenceAsLong(mPrefs, 86400000, PREF_MAX_APP_FOREGROUND_ELAPSED_KEY, PREF_MAX_APP_FOREGROUND_ELAPSED_DEFAULT);
    }

    @Override
    public int getGpsFailureMinTripDurationSec() {
        return getPreferenceAsPositiveInteger(mPrefs, 240, PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_KEY, PREF_GPS_FAILURE_MIN_TRIP_DURATION_SEC_DEFAULT);
    }

    @Override
    public int getGpsFailureCoveragePct() {
        return getPreferenceAsPositiveInteger(mPrefs, 50, PREF_GPS_FAILURE_COVERAGE_PCT_KEY, PREF_GPS_FAILURE_COVERAGE_PCT_DEFAULT);
    }

    @Override
    public String getDeviceID() {
        return mPrefs.getString(DEVICE_ID_KEY, null);
    }

    private void initDeviceID() {
        // Runs on every reinitialize but generates an id only when none is stored. Once written,
        // the device id does not change even if the inputs to getConstantId would now produce a
        // different hash.
        String deviceId = mPrefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            final SharedPreferences.Editor ed = mPrefs.edit();
            // A fixed salt mixed into the hash by getConstantId. Changing it would change ids
            // generated on new installs, but not ids already stored.
            final String newSalt = "7n}.w<vw!UE4Pqa";
            deviceId = getConstantId(newSalt);
            ed.putString(DEVICE_ID_KEY, deviceId);

            // only set the api key from the manifest if none is stored yet
            if (!mPrefs.contains(APIKEY_KEY)) {
                setApiKeyFromManifest(ed);
            }

            // Uses commit rather than apply, so the device id and any manifest API key are on disk
            // before reinitialize continues.
            ed.commit();
            CLog.i(TAG, "created deviceid " + StringUtils.getShortenedString(deviceId));
        }
    }

    private void initializeSessionId() {
        // Keeps the session id in step with the user secret. When logged in with no session id, it
        // creates one from the secret, encrypting it on API 23 and above. When logged in on API 23
        // and above with only a plain session id, it upgrades that to the encrypted form. When
        // logged out, it removes both forms.
        final String userSecret = getUserSecret();
        final String sessionId = mPrefs.getString("session_id", null);
        final String encryptedSessionId = mPrefs.getString("encrypted_session_id", null);
        if (userSecret != null) {
            if (sessionId == null && encryptedSessionId == null) {
                CLog.w(TAG, "Initializing sessionId from userSecret");
                final SharedPreferences.Editor ed = mPrefs.edit();
                // This checks the SDK level, not isKeystoreEnabled, so on API 23 and above
                // encryption is attempted even when the Keystore preference is off. On failure the
                // plain form is stored instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        final String encrypted = mKeystore.encrypt(userSecret);
                        ed.putString("encrypted_session_id", encrypted);
                        ed.remove("session_id");
                    } catch (Exception e) {
                        CLog.w(TAG, "Failed to encrypt sessionId with Keystore " + e);
                        ed.putString("session_id", userSecret);
                        ed.remove("encrypted_session_id");
                    }
                } else {
                    ed.putString("session_id", userSecret);
                    ed.remove("encrypted_session_id");
                }
                ed.apply();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An existing plain session id is migrated only when no encrypted one exists. If
                // encryption fails, the plain value stays and the migration is retried on the next
                // reinitialize.
                if (sessionId != null && encryptedSessionId == null) {
                    try {
                        final String encrypted = mKeystore.encrypt(sessionId);
                        final SharedPreferences.Editor ed = mPrefs.edit();
                        ed.putString("encrypted_session_id", encrypted);
                        ed.remove("session_id");
                        ed.apply();
                        CLog.i(TAG, "Upgraded sessionId from pre-23 " + StringUtils.getShortenedString(sessionId, 4) + "->" + StringUtils.getShortenedString(encrypted, 4));
                    } catch (Exception e) {
                        CLog.w(TAG, "Failed to upgrading sessionId from pre-23 " + e);
                    }
                }
            }
        }
        else { // user is logged out
            if (sessionId != null) {
                mPrefs.edit().remove("session_id").apply();
                CLog.w(TAG, "Removed INTERNAL_SESSION_ID_KEY");
            }
            if (encryptedSessionId != null) {
                mPrefs.edit().remove("encrypted_session_id").apply();
                CLog.w(TAG, "Removed INTERNAL_ENCRYPTED_SESSION_ID_KEY");
            }
        }
    }

    private void initServiceForeground() {
        // Runs only until the user setting exists. After the first construction it returns at
        // once, so later changes to the forced key do not alter the user setting here.
        if (mPrefs.contains(SERVICE_FOREGROUND_USER_SETTING))
            return;

        // The default of true remains the outcome on devices below Lollipop when no forced flag is
        // stored.
        boolean defaultValue = true;
        if (mPrefs.contains(PREF_SERVICE_FOREGROUND_KEY)) {
            defaultValue = mPrefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // only low-memory devices default to foreground
            final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            final int mcm = am.getMemoryClass();
            final int foreg = getPreferenceAsPositiveInteger(mPrefs, 128, PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY, PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT);
            // For example, a memory class of 96 with the default threshold of 128 gives true, and
            // a class of 192 gives false.
            defaultValue = (mcm < foreg);

            CLog.i(TAG, "initServiceForeground " + defaultValue + " " + mcm + "/" + foreg);

        }
        mPrefs.edit().putBoolean(SERVICE_FOREGROUND_USER_SETTING, defaultValue).apply();
    }

    @Override
    public boolean hasBackgroundServiceLimits() {
        // Reports limits purely from the SDK level: true on API 23 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Reads the API key from the application's manifest meta-data and stages it in the caller's
     * editor. If there is no meta-data bundle, the staged value is null.
     */
    private void setApiKeyFromManifest(SharedPreferences.Editor ed) {
        ApplicationInfo app;
        try {
            app = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle b = app.metaData;
            String apiKey = b != null ? b.getString("com.talvario.api_key") : null;

            ed.putString(APIKEY_KEY, apiKey);
        }
        catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "Failed to find " + e);
        }
    }

    /**
     * A null key is ignored. A key equal to the stored one causes no write, and the caller applies
     * the editor.
     */
    private void setCmtApiKey(String apiKey, SharedPreferences.Editor ed) {
        if (apiKey == null) {
            return;
        }

        final String prev = mPrefs.getString(APIKEY_KEY, null);
        if (!apiKey.equals(prev)) {
            ed.putString(APIKEY_KEY, apiKey);
            CLog.i(TAG, "setCmtApiKey: new key " + StringUtils.getShortenedString(apiKey));
        }
    }

    /**
     * creates a client id for the app
     *
     * @param salt
     *            string to salt the client id value
     * @return client id
     */
    private String getConstantId(String salt) {
        // Picks the first non-empty source for the device id: the telephony device id (needs
        // READ_PHONE_STATE), then ANDROID_ID, then a random UUID. The chosen value is concatenated
        // with the package name and the salt, then hashed.
        String constantId = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && null != telephonyManager.getDeviceId()) {
            constantId = telephonyManager.getDeviceId();
            if (constantId != null && !constantId.isEmpty()) {
                CLog.i(TAG, "generating deviceid with telephony");
            }
        }
        if (constantId == null || constantId.isEmpty()) {
            constantId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (constantId != null && !constantId.isEmpty()) {
                CLog.i(TAG, "generating deviceid with ANDROID_ID");
            }
        }
        if (constantId == null || constantId.isEmpty()) {
            constantId = UUID.randomUUID().toString();
            CLog.i(TAG, "generating deviceid randomly");
        }
        String salted = constantId + mContext.getPackageName() + salt;
        try {
            // SHA-1 gives 20 bytes. The first 16 are read as two longs to form a UUID, whose
            // 36-character string is uppercased, and the last 4 digest bytes are not used.
            ByteBuffer bb = ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest(salted.getBytes()));
            return new UUID(bb.getLong(), bb.getLong()).toString().toUpperCase(Locale.US);
        }
        catch (NoSuchAlgorithmException e) {
            CLog.w(TAG, "could not use SHA to generate deviceid");
        } catch (Exception e) {
            CLog.e(TAG, "device id", e);
        }

        // If hashing fails, the id is a random uppercase UUID with no link to the device.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    @Override
    public long getUserID() {
        // Returns 0 when no public id is stored, and isAuthenticated treats that as not set.
        return mPrefs.getLong(PUBLIC_USER_ID_KEY, 0);
    }

    /**
     * The user id is a long secret.
     *
     * @return the user's secret, or null if not a valid driver.
     */
    @Override
    synchronized public String getUserSecret() {
        // Looks in plain preferences first, then in Keystore when enabled. If the only copy is an
        // encrypted user id that Keystore cannot be used to read, the user is logged out and null
        // is returned.
        String userSecret = mPrefs.getString(INTERNAL_USER_ID_KEY, null);
        if (userSecret != null) {
            return userSecret;
        }
        else if (isKeystoreEnabled()) {
            try {
                userSecret = mKeystore.getUserSecret();
            } catch (Exception e) {
                CLog.e(TAG, "getUserSecret: failed. Logging out user.", e);
                // Logging out from inside this synchronized method is allowed because setUserID
                // locks the same monitor, which Java lets the holding thread re-enter.
                setUserID(null, 0);
            }
        }
        else if (mPrefs.contains("encrypted_user_id")) {
            CLog.e(TAG, "getUserSecret: keystore not enabled, but only possible user_id is encrypted. Logging out user.");
            setUserID(null, 0);
        }
        return userSecret;
    }

    @Override
    public synchronized boolean isAuthenticated() {
        // A non-zero public id counts as authenticated without touching Keystore. Otherwise the
        // answer depends on getUserSecret, which may itself log the user out.
        if (getUserID() != 0) {
            return true;
        }
        return getUserSecret() != null;
    }

    /**
     * The developer sets the user's secret and short ids during authentication, or passes nulls to clear them.
     * If the secret is not empty, then the short id must be non-zero.
     * @param userSecret The long user id. May be null to invalidate the current user secret.
     * @param userId The short user id. May not be zero if userSecret is not empty.
     */
    @Override
    synchronized public void setUserID(String userSecret, long userId) {
        // Returns early only when the public id matches and the secret equals the current secret.
        // A null secret always continues, so logging out twice repeats the deregistration steps
        // below.
        if (userId != getUserID()
                || userSecret == null || !userSecret.equals(getUserSecret())) {
            // The cached config is cleared before the zero-id check, so a call rejected for a zero
            // id has still cleared it.
            ConfigFetcher.get(mContext).clearCachedConfig();
        }
        else {
            return;
        }

        boolean persistedInKeychain = false;

        boolean userIdExist = true;
        // Logout branch: removes the plain secret, the public id and the encrypted copy, then
        // restarts the background receivers and deregisters the device from each manager. The
        // Keystore copy held by KeystoreHelper is not touched here.
        if (userSecret == null || userSecret.isEmpty()) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.remove(INTERNAL_USER_ID_KEY);
            ed.remove(PUBLIC_USER_ID_KEY);
            ed.remove("encrypted_user_id");
            ed.apply();

            BgTripReceiver.bootstrap("Configuration", mContext);
            AnomalyChecker.get(mContext).checkNow("deregister");

            BtScanBootstrapper.getInstance(mContext).start();

            TagStatusManager.get(mContext).deregisterDevice();
            DriveDb.get(mContext).deregisterDevice();
            StandbyModeManager.get(mContext).deregisterDevice();
            FleetScheduleManager.get(mContext).deregisterDevice();
            userIdExist = false;
        }
        else if (userId != 0) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (isKeystoreEnabled()) {
                try {
                    mKeystore.putUserSecret(userSecret);
                    ed.remove(INTERNAL_USER_ID_KEY);
                    persistedInKeychain = true;
                } catch (Exception e) {
                    CLog.e(TAG, "setUserID: Failed to store userId in keychain", e);
                    ed.putString(INTERNAL_USER_ID_KEY, userSecret);
                }
            } else {
                ed.putString(INTERNAL_USER_ID_KEY, userSecret);
            }
            ed.putLong(PUBLIC_USER_ID_KEY, userId); // save this regardless of keychain
            ed.apply();
        }
        else {
            throw new CmtRuntimeException("shortUserId cannot be 0 when setting non-null userId");
        }

        CLog.i(TAG, "setUserID " + userId + (persistedInKeychain ? " keystore" : " SP"));
        broadcastConfigurationChanged();

        // A config fetch is scheduled after both login and logout, because the cached config was
        // cleared above.
        ConfigFetchJobService.schedule(mContext);

        // The location-permission follow-up runs only for a logged-in user, and only when both
        // coarse and fine location are granted.
        if (userIdExist && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted();
        }
    }

    /**
     * If enabled, the user secret is stored in its own Keystore-encrypted blob. If not, then it will be stored in SharedPreferences in the open.
     * See {@link KeystoreHelper} for more details.
     * @return True if the user secret is stored in Keystore, false if in SP.
     */
    @Override
    public boolean isKeystoreEnabled() {
        // Both conditions are required, so the Keystore preference has no effect below API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPrefs.getBoolean(PREF_ENABLE_KEYSTORE_KEY, PREF_ENABLE_KEYSTORE_DEFAULT);
    }

    @Override
    public void onLocationPermissionGranted() {
        // Restarts the Bluetooth scan bootstrapper, runs an anomaly check, and bootstraps the
        // background trip receiver.
        CLog.i(TAG, "Received ACTION_GPS_PERMISSION_GRANTED");
        BtScanBootstrapper.getInstance(mContext).start();
        AnomalyChecker.get(mContext).checkNow("gps_permission");
        BgTripReceiver.bootstrap("Configuration", mContext);
    }

    @Override
    public boolean hasApiKey() {
        return !getApiKey().equals(APIKEY_DEFAULT);
    }

    @Override
    public String getApiKey() {
        return mPrefs.getString(APIKEY_KEY, APIKEY_DEFAULT);
    }

    @Override
    public boolean areAutomaticLocationUpdatesEnabled() {
        // Example: the default period "-1" gives false, and a stored "60000" gives true.
        return getAutomaticLocationPostDelayPeriod() >= 0;
    }

    @Override
    public long getAutomaticLocationPostDelayPeriod() {
        return getPreferenceAsLong(mPrefs, -1, PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_KEY, PREF_AUTOMATIC_LOCATION_POST_PERIOD_MS_DEFAULT);
    }

    /**
     * Records the current app version and code when either changed, applying any override name. It
     * flags an upgrade wakeup only when a positive code was previously recorded and the new code
     * is larger, then clears the cached config and schedules a fetch. For example, a saved code of
     * 41 with package code 42 sets the flag, while a first run (saved -1) does not.
     */
    void initVersion() {
        String ver = "";
        int verCode = 0;
        PackageInfo pInfo;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            ver = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // ignore
        }

        final String currVer = mPrefs.getString(VERSION_KEY, "");
        final int currCode = mPrefs.getInt(VERSION_CODE_KEY, -1);
        // The override replaces only the name; the code compared and stored below still comes from
        // the package.
        ver =  mPrefs.getString(VERSION_OVERRIDE_KEY, ver);
        if (!ver.equals(currVer) || verCode != currCode) {
            final SharedPreferences.Editor ed = mPrefs.edit();
            ed.putString(VERSION_KEY, ver);
            ed.putInt(VERSION_CODE_KEY, verCode);
            CLog.i(TAG, "updated saved app version " + currVer + " (" + currCode + ") -> " + ver + " (" + verCode + ")");
            // flag a wakeup when the app was upgraded from a previously recorded version
            if (verCode > currCode) {
                if (currCode > 0) {
                    ed.putBoolean(ServiceUtils.APP_UPGRADED_WAKEUP_REQUIRED_FLAG, true);
                }
            }
            ed.apply();
            ConfigFetcher.get(mContext).clearCachedConfig();
            ConfigFetchJobService.schedule(mContext);
        }
    }

    @Override
    public void customizeService(ServiceConfiguration serviceConfiguration) {
        final SharedPreferences.Editor ed = mPrefs.edit();
        setCmtApiKey(serviceConfiguration.getCmtApiKey(), ed);

        // The release flag is written when it is missing or differs from the requested mode.
        if (!mPrefs.contains(IS_SERVICE_RELEASE_MODE)
                || mPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, false) != serviceConfiguration.isReleaseMode()) {
            ed.putBoolean(IS_SERVICE_RELEASE_MODE, serviceConfiguration.isReleaseMode());
        }

        final String endpoint = serviceConfiguration.getEndpoint();
        if (endpoint == null || endpoint.isEmpty()) {
            throw new CmtRuntimeException("Invalid endpoint: " + endpoint);
        }

        StringBuilder changeSb = new StringBuilder();
        // Only an endpoint change schedules a config fetch; the other fields only log.
        if (!endpoint.equals(mPrefs.getString(SERVER_ENDPOINT_KEY, null))) {
            ed.putString(SERVER_ENDPOINT_KEY, endpoint);
            changeSb.append("Endpoint=");
            changeSb.append(endpoint);

            ConfigFetchJobService.schedule(mContext);
        }

        // A null set removes the stored countries. A set is logged when it differs from the stored
        // one, compared with equals, but is always rewritten.
        Set<String> validCountryCodes = serviceConfiguration.getValidCountries();
        if (validCountryCodes == null) {
            if (mPrefs.contains(VALID_COUNTRIES)) {
                changeSb.append(" [valid_countries=null]");
            }
            ed.remove(VALID_COUNTRIES);
        }
        else {
            Set<String> prev = mPrefs.getStringSet(VALID_COUNTRIES, null);
            if (prev == null || !prev.equals(validCountryCodes)) {
                changeSb.append(" [valid_countries=" + validCountryCodes + "]");
            }
            ed.putStringSet(VALID_COUNTRIES, validCountryCodes);
        }

        if (changeSb.length() > 0) {
            CLog.i(TAG, "customizeService " + changeSb.toString());
        }
        // Component names are processed last. Either call can throw and discard all edits staged
        // above.
        setComponentName(serviceConfiguration.getTripRecordingService(), TRIP_RECORDING_SERVICE, ed);
        setComponentName(serviceConfiguration.getAnomalyReceiver(), ANOMALY_RECEIVER, ed);
        ed.apply();
    }

    /**
     * Stores or clears one component under prefix + "_CLASS" and prefix + "_PACKAGE". A non-null
     * component must have a loadable class and a package this process can resolve, or
     * CmtRuntimeException is thrown. Each of the two keys is compared and written or removed
     * separately.
     */
    private void setComponentName(ComponentName componentName, String prefix, SharedPreferences.Editor ed) {
        final String classKey = prefix + "_CLASS";
        final String prevClass = mPrefs.getString(classKey, null);
        String packageName = null;
        String newClass = null;

        final String packageKey = prefix + "_PACKAGE";
        final String prevPackage = mPrefs.getString(packageKey, null);
        if (componentName != null) {
            newClass = componentName.getClassName();
            packageName = componentName.getPackageName();

            try {
                Class.forName(newClass);
            } catch (ClassNotFoundException cnfe) {
                throw new CmtRuntimeException("ClassNotFoundException" + cnfe.getMessage());
            }
            if (Package.getPackage(packageName) == null) {
                throw new CmtRuntimeException("Package Not Found: " + packageName);
            }
        }
        else if (TRIP_RECORDING_SERVICE.equals(prefix)) {
            // never clear a stored trip recording service
            if (prevPackage == null && prevClass == null) {
                CLog.i(TAG, "Ignoring TRIP_RECORDING_SERVICE with null ComponentName");
            }
            else {
                CLog.e(TAG, "Refusing to clear TRIP_RECORDING_SERVICE " + prevPackage + "/" + prevClass);
            }
            return;
        }

        boolean changed = false;
        if (newClass != null) {
            if (!newClass.equals(prevClass)) {
                ed.putString(classKey, newClass);
                changed = true;
            }
        }
        else {
            if (prevClass != null) {
                ed.remove(classKey);
                changed = true;
            }
        }
        if (packageName != null) {
            if (!packageName.equals(prevPackage)) {
                ed.putString(packageKey, packageName);
                changed = true;
            }
        }
        else {
            if (prevPackage != null) {
                ed.remove(packageKey);
                changed = true;
            }
        }
        if (changed) {
            CLog.i(TAG, "setComponentName " + prefix + " -> " + packageName + "/" + newClass);
        }
    }

    public ComponentName getComponentName(String name) {
        // Returns null unless both keys are stored. A missing trip recording service is logged as
        // an error, while other missing components return null quietly.
        final String prevClass = mPrefs.getString(name + "_CLASS", null);
        final String prevPackage = mPrefs.getString(name + "_PACKAGE", null);
        if (prevClass == null || prevPackage == null) {
            if (TRIP_RECORDING_SERVICE.equals(name)) {
                CLog.e(TAG, "getComponentName " + name + " returning null. " + prevPackage + "/" + prevClass);
            }
            return null;
        }
        return new ComponentName(prevPackage, prevClass);
    }

    @Override
    public List<Short> getTagCompanyIds() {
        // Returns null when the company list has never been set. See
        // getCsvPreferenceAsListOfShorts for how malformed entries are handled.
        return getCsvPreferenceAsListOfShorts(mPrefs, PREF_TAG_COMPANY_CSV_KEY);
    }

    @Override
    public String getEndpoint() {
        return mPrefs.getString(SERVER_ENDPOINT_KEY, null);
    }

    @Override
    public String getAppVersion() {
        return mPrefs.getString(VERSION_KEY, null);
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void setAppVersion(String version) {
        // Writes only on a change: null removes the override and any other value replaces it.
        // initVersion then runs again so the saved version reflects the change immediately.
        final String curVer = mPrefs.getString(VERSION_OVERRIDE_KEY, null);
        if (curVer == null && version == null) {
            return;
        }
        else if (curVer != null && curVer.equals(version)) {
            return;
        }
        final SharedPreferences.Editor ed = mPrefs.edit();
        if (version == null) {
            ed.remove(VERSION_OVERRIDE_KEY);
            CLog.i(TAG, "setAppVersionName: reverting to default");
        } else {
            ed.putString(VERSION_OVERRIDE_KEY, version);
            CLog.i(TAG, "setAppVersionName: override " + version);
        }
        ed.apply();
        initVersion();
    }

    @Override
    public boolean isPhoneOnlyLiveTrackingEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_KEY, PREF_ENABLE_PHONE_ONLY_LIVE_TRACKING_DEFAULT);
    }

    /** @see AppConfiguration#PREF_ENABLE_POST_TAG_LOCATION_KEY */
    @Override
    public boolean isTagLiveTrackingEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_POST_TAG_LOCATION_KEY, PREF_ENABLE_POST_TAG_LOCATION_DEFAULT);
    }

    @Override
    public boolean isFleetUser() {
        // Reads the off-duty schedule flag, falling back to RecordingSchedule's default when it is
        // absent.
        return mPrefs.getBoolean("enable_off_duty_schedule", RecordingSchedule.RECORDING_SCHEDULE_ACTIVE_DEFAULT);
    }

    @Override
    public int getImpactTimerExtensionSeconds() {
        return getPreferenceAsPositiveInteger(mPrefs, 120, PREF_IMPACT_TIMER_EXTENSION_SECONDS_KEY, PREF_IMPACT_TIMER_EXTENSION_SECONDS_DEFAULT);
    }

    public boolean getImpactAlertReportTicksMode() {
        return getBooleanPreference(mPrefs, PREF_USE_FILTERENGINE_IMPACT_DATA_KEY, PREF_USE_FILTERENGINE_IMPACT_DATA_DEFAULT);
    }

    public long getImpactAlertLifespan() {
        // The lifespan is fixed and does not come from preferences.
        final long val = 300000; // 5 mins in msecs
        return val;
    }

    @Override
    public int getMinBatteryLevelToStartTrip() {
        return getPreferenceAsPositiveInteger(mPrefs, 10, PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY, PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT);
    }

    /** Returns the app version, prefixed by the AWS token if not in release mode */
    @Override
    public String getProdVersionOrDev() {
        // In release mode the bare version is returned. Otherwise it is prefixed with the token:
        // for example, token "prod" and version "5.1" give "prod-5.1".
        String value = mPrefs.getString(VERSION_KEY, "");
        if (isReleaseMode()) {
            return value;
        }
        else {
            final String prod = mPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
            return prod + '-' + value;
        }
    }

    @Override
    public boolean isReleaseMode() {
        // Defaults to true until customizeService stores a mode.
        return mPrefs.getBoolean(IS_SERVICE_RELEASE_MODE, true);
    }

    @Override
    public int getVersionCode() {
        return mPrefs.getInt(VERSION_CODE_KEY, 0);
    }

    @Override
    public boolean canShowToasts() {
        return mPrefs.getBoolean(CAN_SHOW_TOASTS, false);
    }

    @Override
    public void enableToasts(boolean enable) {
        mPrefs.edit().putBoolean(CAN_SHOW_TOASTS, enable).apply();
    }

    @Override
    public boolean isLogcatVerbose() {
        return mPrefs.getBoolean(VERBOSE_LOGCAT, false);
    }

    @Override
    public void enableVerboseLogcat(boolean enable) {
        mPrefs.edit().putBoolean(VERBOSE_LOGCAT, enable).apply();
    }

    @Override
    public boolean isLoggingRedundantDistractionEvents() {
        return mPrefs.getBoolean(PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_KEY, PREF_LOG_REDUNDANT_DISTRACTION_EVENTS_DEFAULT);
    }

    @Override
    public boolean isPassiveLocationEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_PASSIVE_LOCATION_KEY, PREF_ENABLE_PASSIVE_LOCATION_DEFAULT);
    }

    @Override
    public boolean isStoringLocationLocallyEnabled() {
        return mPrefs.getBoolean(PREF_STORE_LOCATION_LOCALLY_ENABLED_KEY, PREF_STORE_LOCATION_LOCALLY_ENABLED_DEFAULT);
    }

    @Override
    public boolean isDeleteTripAfterUpload() {
        return mPrefs.getBoolean(PREF_IS_DELETE_TRIP_AFTER_UPLOAD_KEY, PREF_IS_DELETE_TRIP_AFTER_UPLOAD_DEFAULT);
    }

    @Override
    public boolean isS3DownloadEnabled() {
        return mPrefs.getBoolean(PREF_ENABLE_S3_DOWNLOAD_RESULT_KEY, PREF_ENABLE_S3_DOWNLOAD_RESULT_DEFAULT);
    }

    /**
     * Appends each byte as lowercase hex without zero padding; masking with 0xFF turns a negative
     * byte into 0 to 255. For example, bytes 0x0A and 0xFF give "aff".
     */
    protected final String convertHexToString(byte[] hex){
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < hex.length; i++ ) {
            sb.append( Integer.toHexString(
                    0xFF & hex[ i ] ) );
        }
        return sb.toString();
    }

    @Override
    public void setOverrideTagUuid(byte[] uuid) {
        // Null clears any stored override. Otherwise the bytes are stored as Base64, and the write
        // is skipped when the encoded text equals the stored text.
        String prev = mPrefs.getString(TAG_DEFAULT_UUID_KEY, null);
        if (prev == null && uuid == null) {
            return;
        }
        else if (prev != null && uuid == null) {
            mPrefs.edit().remove(TAG_DEFAULT_UUID_KEY).apply();
            CLog.i(TAG, "setDefaultTagUuid: changed to default");
            return;
        }

        // Uses the same Base64.DEFAULT flags as getOverrideTagUuid, so the stored text, including
        // its line terminator, compares and decodes consistently.
        String ass = Base64.encodeToString(uuid, Base64.DEFAULT);
        if (ass.equals(prev)) {
            return;
        }
        mPrefs.edit().putString(TAG_DEFAULT_UUID_KEY, ass).apply();
        CLog.i(TAG, "setDefaultTagUuid " + ass);
    }

    /**
     * Returns the override tag UUID, or null if none is set.
     */
    @Override
    public byte[] getOverrideTagUuid() {
        final String ass = mPrefs.getString(TAG_DEFAULT_UUID_KEY, null);
        if (ass == null) {
            return null;
        }
        return Base64.decode(ass, Base64.DEFAULT);
    }

    @Override
    public TagEncryptionMode getTagEncryptionMode() {
        // Unknown or misspelt values fall through to NEVER rather than to the OPTIONAL default.
        String encryptionMode = mPrefs.getString(PREF_TAG_ENCRYPTION_MODE_KEY, PREF_TAG_ENCRYPTION_MODE_DEFAULT);
        if ("always_encrypt".equals(encryptionMode)) {
            return TagEncryptionMode.ALWAYS;
        }
        else if ("optional_encrypt".equals(encryptionMode)) {
            return TagEncryptionMode.OPTIONAL;
        }
        else {
            return TagEncryptionMode.NEVER;
        }
    }

    @Override
    public String getAwsToken() {
        return mPrefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
    }

    @Override
    public String getAwsRegion() {
        return mPrefs.getString(PREF_AWS_REGION_KEY, PREF_AWS_REGION_DEFAULT);
    }

    @Override
    public String getResultsBucketName() {
        // Bucket names come from the current token: for the default "prod", the results bucket is
        // "cmt-prod-mobile-results" and the uploads bucket follows the same pattern.
        return "cmt-" + getAwsToken() + "-mobile-results";
    }

    @Override
    public String getUploadsBucketName() {
        return "cmt-" + getAwsToken() + "-mobile-uploads";
    }

    @Override
    public String getNotificationQueueName() {
        // The queue URL puts the region into the host and the token into the queue name, so
        // changing either through configuration retargets notifications.
        return "https://sqs." + getAwsRegion() + ".amazonaws.com/000000000000/in-" + getAwsToken() + "-mobile-uploads";
    }

    @Override
    public String getS3endpoint() {
        final String region = getAwsRegion();
        // us-east-1 uses the global S3 host, and every other region uses the "s3-" plus region
        // host form.
        return !"us-east-1".equals(region) ? "s3-" + region + ".amazonaws.com" : "s3.amazonaws.com";
    }

    @Override
    public String getLogUploadUrl() {
        return mPrefs.getString(PREF_REMOTE_LOGGING_BASE_URL_KEY, PREF_REMOTE_LOGGING_BASE_URL_DEFAULT);
    }

    @Override
    public long getMaxTickUploadFileSize() {
        return getPreferenceAsLong(mPrefs, 65536, PREF_JSON_STREAM_MAX_FILE_SIZE_KEY, PREF_JSON_STREAM_MAX_FILE_SIZE_DEFAULT);
    }

    @Override
    public long getMaxForceTickUploadAge() {
        return getPreferenceAsLong(mPrefs, 259200000, PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_KEY, PREF_JSON_STREAM_MAX_AGE_FORCE_UPLOAD_DEFAULT);
    }

    /**
     * Parses the stored string and clamps the result at 0: "-5" gives 0, and "abc" keeps the
     * fallback. With null prefs the fallback is returned unclamped, so a negative fallback would
     * pass through. A value stored as a non-String type is not handled here, which is why
     * writeConfig stores numbers as strings.
     */
    public static int getPreferenceAsPositiveInteger(SharedPreferences prefs, int defaultValue, String key, String defaultString) {
        if (prefs != null) {
            try {
                defaultValue = Integer.parseInt(prefs.getString(key, defaultString));
            } catch (NumberFormatException e) {
                // use default
            }
            defaultValue = Math.max(0, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same as the positive variant but without clamping, so "-5" returns -5.
     */
    public static int getPreferenceAsInteger(SharedPreferences prefs, int defaultValue, String key, String defaultString) {
        if (prefs != null) {
            try {
                defaultValue = Integer.parseInt(prefs.getString(key, defaultString));
            } catch (NumberFormatException e) {
                // use default
            }
        }
        return defaultValue;
    }

    /**
     * Returns null when neither a stored value nor a default string exists. A string outside the
     * short range, such as "40000", fails to parse and keeps the given default.
     */
    public static Short getPreferenceAsShort(SharedPreferences prefs, Short defaultValue, String key, String defaultString) {
        if (prefs != null) {
            String str = prefs.getString(key, defaultString);
            if (str == null) {
                return null;
            }

            try {
                defaultValue = Short.parseShort(str);
            } catch (NumberFormatException e) {
                // use default
            }
        }
        return defaultValue;
    }

    /**
     * Long parsing with the same fallback rule. For example, "259200000" parses as a long, where
     * int parsing would still fit but larger millisecond values might not.
     */
    public static long getPreferenceAsLong(SharedPreferences prefs, long defaultValue, String key, String defaultString) {
        if (prefs != null) {
            try {
                defaultValue = Long.parseLong(prefs.getString(key, defaultString));
            } catch (NumberFormatException e) {
                // use default
            }
        }
        return defaultValue;
    }

    /**
     * Float parsing with the same fallback rule. A fallback used only on parse failure is what
     * makes "0.1" or "-4.0" defaults usable.
     */
    public static float getPreferenceAsFloat(SharedPreferences prefs, float defaultValue, String key, String defaultString) {
        if (prefs != null) {
            try {
                defaultValue = Float.parseFloat(prefs.getString(key, defaultString));
            } catch (NumberFormatException e) {
                // use default
            }
        }
        return defaultValue;
    }

    /**
     * Catches read errors such as a value stored under this key as a String, logs them, and
     * returns the supplied default.
     */
    public static boolean getBooleanPreference(SharedPreferences prefs, String key, boolean defaultValue) {
        if (prefs != null) {
            try {
                defaultValue = prefs.getBoolean(key, defaultValue);
            } catch (Exception e) {
                // use default
                CLog.e(TAG, "getBooleanPreference", e);
            }
        }
        return defaultValue;
    }

    /**
     * Splits on commas and keeps the tokens that parse as shorts. For example, "12,abc,7" gives
     * [12, 7], " 7" is skipped because it is not trimmed, and an empty string gives an empty list.
     * An absent key or null prefs gives null.
     */
    public static List<Short> getCsvPreferenceAsListOfShorts(SharedPreferences prefs, String key) {
        if (prefs != null) {
            String str = prefs.getString(key, null);
            if (str == null) {
                return null;
            }

            try {
                final String[] toks = str.split(",");
                List<Short> shorts = new ArrayList<Short>();
                for (int ii=0; ii<toks.length; ++ii) {
                    try {
                        shorts.add(Short.parseShort(toks[ii]));
                    } catch (NumberFormatException e) {
                        CLog.e(TAG, "Failed to parse " + toks[ii]);
                        // continue
                    }
                }
                return shorts;
            } catch (Exception e) {
                CLog.e(TAG, "Failed to parse key=" + key + " value=" + str);
            }
        }
        return null;
    }

    @Override
    public Set<String> getValidCountries() {
        return mPrefs.getStringSet(VALID_COUNTRIES, null);
    }

    private void initTrustKitInstance() {
        // During construction the static singleton field is not yet assigned, so the instance is
        // passed in directly.
        TrustKitManager.get(mContext, this);
    }

    static public boolean isPhoneTelematicsLoggingEnabled() {
        return sIsPhoneTelematicsLoggingEnabled;
    }

    static public boolean isLocationLoggingEnabled() {
        return sIsLocationLoggingEnabled;
    }

    static private void setPhoneTelematicsLogging(SharedPreferences prefs) {
        // Reads both flags from the given preferences into the static fields.
        sIsPhoneTelematicsLoggingEnabled = prefs.getBoolean(PREF_ENABLE_PHONE_TELEMATICS_LOGGING_KEY, PREF_ENABLE_PHONE_TELEMATICS_LOGGING_DEFAULT);
        sIsLocationLoggingEnabled = prefs.getBoolean(PREF_ENABLE_LOCATION_LOGGING_KEY, PREF_ENABLE_LOCATION_LOGGING_DEFAULT);
    }
}
