/*
 * Builds intents that open battery and app settings screens. It prefers the device maker's battery
 * screen and falls back to the platform's standard settings screens when that screen cannot be
 * resolved. A single shared instance keeps the application context for package lookups.
 */
package com.talvario.drivewell.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 *  Builds intents for Samsung's battery settings screen, falling back
 *  to the standard settings screens where it is not available.
 */

public class SleepySamsungHelper {

    private static SleepySamsungHelper sSleepySamsungHelper;
    private final Context mContext;

    /**
     * Synchronized so concurrent first calls create one instance; the context passed on the first
     * call is kept and later arguments are ignored.
     */
    public static synchronized SleepySamsungHelper get(Context context) {
        if (sSleepySamsungHelper == null) {
            sSleepySamsungHelper = new SleepySamsungHelper(context);
        }
        return sSleepySamsungHelper;
    }

    private SleepySamsungHelper(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public void displayBatterySettings(Activity activity) {
        try {
            activity.startActivity(getBatterySettingsIntent());
        } catch (ActivityNotFoundException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
            } else {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        }
    }

    public Intent getBatterySettingsIntent() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");

        // The vendor screen is returned only if some activity resolves it; otherwise API 22 and
        // later get battery saver settings, and older releases get the main settings screen.
        if (isCallable(intent)) {
            return intent;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
        }

        return new Intent(android.provider.Settings.ACTION_SETTINGS);
    }

    public Intent getAppSettingsIntent() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Produces a package URI such as package:com.example.app, which points the details screen
        // at this app.
        i.setData(Uri.parse("package:" + mContext.getPackageName()));
        return i;
    }

    public Intent getIgnoreBatteryOptimizationsIntent() {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + mContext.getPackageName()));
        return  i;
    }

    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
