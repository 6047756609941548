/*
 * Preference keys and their default values for device capability and push-notification settings;
 * every key has a matching _DEFAULT constant except DISPLAY_LOCALE and PUSH_TOKEN, which have
 * none.
 */
package com.talvario.drivewell.datamodel;

public class DeviceSettingsConstants {

    public static final String DISPLAY_LOCALE = "DISPLAY_LOCALE";

    public static final String PREF_HAS_GYROSCOPE = "pref_has_gyroscope";
    /**
     * A boxed Boolean, unlike the primitive defaults below; it auto-unboxes where a boolean is
     * expected.
     */
    public static final Boolean PREF_HAS_GYROSCOPE_DEFAULT = true;

    public static final String PUSH_TOKEN = "push_token_local";

    public static final String PREF_PUSH_NEW_RESULTS_KEY = "pref_push_new_results";
    public static final boolean PREF_PUSH_NEW_RESULTS_DEFAULT = true;

    public static final String PREF_PUSH_NEW_BADGE_KEY = "pref_push_new_badge";
    public static final boolean PREF_PUSH_NEW_BADGE_DEFAULT = true;

    public static final String PREF_PUSH_FRIEND_MESSAGES_KEY = "pref_push_friend_messages";
    public static final boolean PREF_PUSH_FRIEND_MESSAGES_DEFAULT = true;

    public static final String PREF_PUSH_FRIEND_REQUESTS_KEY = "pref_push_friend_requests";
    public static final boolean PREF_PUSH_FRIEND_REQUESTS_DEFAULT = true;

}
