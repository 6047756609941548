/*
 * Collects the string keys that broadcasts and intents use, plus two connection result codes and a
 * directory name; most actions are paired with extras whose names share their stem. Senders and
 * receivers match on the exact string values, so changing a value breaks any party that still uses
 * the old one.
 */
package com.talvario.drivewell.api;

public final class ServiceConstants {
    /**
     * The two codes differ in sign, so one int tells a failed connection from a suspended one.
     */
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_FAILED = -1;
    public static final int GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED = 1;

    /**
     * A bare directory name with no separator, to be joined onto a parent path.
     */
    public static final String PENDING_DRIVES_DIR_NAME = "pending";

    /**
     * Holds a market URI rather than an action name, so it belongs in an Intent's data, not its
     * action.
     */
    public static final String ACTION_OPEN_GOOGLE_PLAY_SERVICES = "market://details?id=com.google.android.gms";

    public static final String ACTION_GPS_PERMISSION_GRANTED = "com.talvario.action.ACTION_GPS_PERMISSION_GRANTED";

    public static final String ACTION_APP_FOREGROUND = "com.talvario.action.APP_FOREGROUND";
    public static final String EXTRA_APP_FOREGROUND = "com.talvario.extra.APP_FOREGROUND";

    /**
     * Unlike most names here, this one carries no com.talvario prefix. The same goes for the
     * tag names and EXTRA_IS_RECORDING_ACTIVE below.
     */
    public static final String ACTION_BATTERY_STATUS = "action.ACTION_BATTERY_STATUS";

    public static final String ACTION_CONFIGURATION_CHANGED = "com.talvario.action.CONFIGURATION_CHANGED";
    public static final String ACTION_LOCAL_TRIP_LIST_CHANGED = "com.talvario.action.LOCAL_TRIP_LIST_CHANGED";

    public static final String ACTION_RECORDING_SCHEDULE_CHANGED = "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED";
    public static final String EXTRA_RECORDING_SCHEDULE_IN_STANDBY = "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY";
    public static final String EXTRA_RECORDING_SCHEDULE_END_TS = "com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS";

    public static final String ACTION_LOG_USER_ACTION = "com.talvario.action.LOG_USER_ACTION";
    public static final String EXTRA_LOG_USER_ACTION = "com.talvario.extra.LOG_USER_ACTION";

    public static final String ACTION_SERVICE_RUNNING = "com.talvario.action.ACTION_SERVICE_RUNNING";
    public static final String EXTRA_IS_SERVICE_RUNNING = "com.talvario.extra.EXTRA_IS_SERVICE_RUNNING";

    public static final String ACTION_TAG_CONNECTED = "action.TAG_CONNECTED";
    public static final String EXTRA_TAG_CONNECTED_MAC = "extra.TAG_CONNECTED_MAC";
    public static final String EXTRA_TAG_CONNECTED_STATE = "extra.TAG_CONNECTED_STATE";

    /**
     * Besides the data extra, this action has tag trip number and tag MAC extras defined next to
     * it.
     */
    public static final String ACTION_RECORDING_STATE_CHANGE = "com.talvario.action.RECORDING_STATE_CHANGE";
    public static final String EXTRA_RECORDING_STATE_CHANGE_DATA = "com.talvario.extra.RECORDING_STATE_CHANGE_DATA";
    public static final String EXTRA_RECORDING_TAG_TRIP_NUMBER = "com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER";
    public static final String EXTRA_RECORDING_TAG_MAC_ADDRESS = "com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS";

    public static final String EXTRA_IS_RECORDING_ACTIVE = "extra.EXTRA_IS_RECORDING_ACTIVE";

    /**
     * No extra in this class shares this action's stem.
     */
    public static final String ACTION_SERVICE_DEREGISTER = "com.talvario.action.SERVICE_DEREGISTER";

    /**
     * No action in this class shares this extra's stem, unlike most keys here.
     */
    public static final String EXTRA_REQUEST_GPS_PERMISSION = "com.talvario.extra.REQUEST_GPS_PERMISSION";

    public static final String ACTION_CURRENT_DRIVE_LABELED = "com.talvario.action.CURRENT_DRIVE_LABELED";
    public static final String EXTRA_CURRENT_DRIVE_LABEL = "com.talvario.extra.CURRENT_DRIVE_LABEL";

    /**
     * Four extras follow this action: a type, a general extra, an int extra and a display value,
     * each under its own key.
     */
    public static final String ACTION_WARNING_NOTIFICATION = "com.talvario.action.WARNING_NOTIFICATION";
    public static final String EXTRA_WARNING_NOTIFICATION_TYPE = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE";
    public static final String EXTRA_WARNING_NOTIFICATION_EXTRA = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_EXTRA";
    public static final String EXTRA_WARNING_NOTIFICATION_INT_EXTRA = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA";
    public static final String EXTRA_WARNING_NOTIFICATION_DISPLAY = "com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY";

}
