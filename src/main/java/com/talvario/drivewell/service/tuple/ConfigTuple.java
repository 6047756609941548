/*
 * Gathers, at construction, the user and device ids, the current UTC offset with DST, an app
 * version string and config version and tag from preferences, and a fresh DeviceTuple. The app
 * version joins the stored "app_version" (empty if unset) with "/android/" and the SDK tag
 * resource, so "3.1" gives "3.1/android/" followed by that tag.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.TimeZoneUtils;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.R;

/**
 * A set of configuration data describing the user, device, time zone and app and config versions.
 */
public class ConfigTuple extends Tuple {
    private static final String TAG = "ConfigTuple";

    /**
     * An inner, non-static class holding the preference-backed config version (default "1") and
     * config tag (default "cmt").
     */
    class Config {
        final String config_version;
        final String config_tag;


        public Config(String config_version, String config_tag) {
            this.config_version = config_version;
            this.config_tag = config_tag;
        }
    }

    final String version;
    final String short_user_id;
    final String device_id;
    final String utc_offset;
    final String app_version;
    final Config config;
    final DeviceTuple device;

    public ConfigTuple(Context context, SharedPreferences prefs) {
        this.version = "2";

        Configuration config = AppConfiguration.getConfiguration(context);
        // Concatenating with an empty string turns the user id into its string form.
        this.short_user_id = "" + config.getUserID();
        this.device_id = config.getDeviceID();

        long now = System.currentTimeMillis();
        this.utc_offset = TimeZoneUtils.getTZStringWithDST(now);

        String customerAppVer = prefs.getString("app_version", "");
        this.app_version = customerAppVer + "/android/" + context.getString(R.string.sdk_version_tag);

        this.config = new Config(prefs.getString("config_version", "1"),
                                 prefs.getString("config_tag", "cmt"));
        this.device = new DeviceTuple();
    }
}
