/*
 * Static helpers for background trip detection. The power and standby getters query platform
 * services and return null when the Android release lacks the call or the call throws.
 * getNonStartReasons combines some of these getters with configuration, user, connection, fleet
 * and standby state into a list of reasons that block recording, and isTripRecordingEnabled is
 * true only when that list is empty. createUserActivityTransitions registers the transitions from
 * getActivityTransitions with Google Play services, naming BgTripReceiver as the broadcast target,
 * and uses a static flag under the class lock so that later calls return early once one
 * registration has succeeded.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.UserManager;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BgTripUtils {
    private static final String TAG = "BgTripUtils";

    /**
     * Initialises logging and calls Sp.get, discarding its result, before building a
     * SdkConfigTuple from the context and logging its string form under the caller's tag.
     */
    public static void checkSdkState(@NonNull String tag, @NonNull Context context) {
        // logs the SDK configuration

        CLog.init(context);
        Sp.get(context);

        SdkConfigTuple tuple = new SdkConfigTuple(context);
        CLog.i(tag, tuple.toString());
    }

    /**
     * Returns null below Android P, where the call does not exist, and also when the service call
     * throws. A bucket that is not one of the four listed yields "unknown".
     */
    public static String getAppStandbyBucket(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            int bucket = usageStatsManager.getAppStandbyBucket();
            switch (bucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return "active";
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return "frequent";
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return "rare";
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return "workingSet";
            }

            return "unknown";
        } catch (Exception e) {
            CLog.e(TAG, "getAppStandbyBucket", e);
            return null;
        }
    }

    /**
     * Null means the answer is unavailable, which is not the same as false; getNonStartReasons
     * counts null as not restricted.
     */
    public static Boolean isBackgroundRestricted(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;

        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.isBackgroundRestricted();
        } catch (Exception e) {
            CLog.e(TAG, "isBackgroundRestricted", e);
            return null;
        }
    }

    /**
     * Returns null below Android M, where the PowerManager call does not exist, or when the call
     * throws.
     */
    public static Boolean getIsIgnoringBatteryOptimizations(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return Boolean.valueOf(pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        } catch (Exception e) {
            CLog.e(TAG, "getIsIgnoringBatteryOptimizations", e);
            return null;
        }
    }

    /**
     * Same null rules as the battery-optimization check: null below Android M or on any exception.
     */
    public static Boolean getIsDozeMode(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return Boolean.valueOf(pm.isDeviceIdleMode());
        } catch (Exception e) {
            CLog.e(TAG, "getIsDozeMode", e);
            return null;
        }
    }

    /**
     * Returns null below Lollipop or when the call throws; isInPowerSave turns that null into
     * false.
     */
    public static Boolean getIsPowerSaveMode(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return Boolean.valueOf(pm.isPowerSaveMode());
        } catch (Exception e) {
            CLog.e(TAG, "getIsPowerSaveMode", e);
            return null;
        }
    }

    /**
     * An unknown state counts as not in power save, so it never adds POWER_SAVE to the non-start
     * reasons.
     */
    public static boolean isInPowerSave(@NonNull Context context) {
        Boolean res = getIsPowerSaveMode(context);
        return res == null ? false : res;
    }

    public static Boolean isAppInactive(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return Boolean.valueOf(usageStatsManager.isAppInactive(context.getPackageName()));
        } catch (Exception e) {
            CLog.e(TAG, "isAppInactive", e);
            return null;
        }
    }

    /**
     * Always returns enter and exit for IN_VEHICLE, which is two transitions, plus enter and exit
     * for ON_BICYCLE when bicycle trips are configured, which makes four. The configuration is
     * read on each call, but after one successful registration createUserActivityTransitions
     * returns early, so a later change is not registered while the flag stays set.
     */
    public static List<ActivityTransition> getActivityTransitions(Context context) {
        List<ActivityTransition> res = new ArrayList<>();
        res.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        res.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        if (AppConfiguration.getConfiguration(context).isRecordBicycleTrips()) {
            res.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
            res.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        }

        return res;
    }

    /**
     * Set only from the success branch of the Play services callback and read under the
     * BgTripUtils class lock; nothing in this class clears it.
     */
    private static boolean mCreatedUserActivityTransitions = false;

    /**
     * Returns 0 when the preference has never been written; nothing in this class writes it.
     */
    public static long getUaReceivedUptime(Context context) {
        SharedPreferences prefs = Sp.get(context);
        return prefs.getLong("BG_TRIP_UA_RECEIVED_MILLIS", 0);
    }

    public static long getLocReceivedUptime(Context context) {
        SharedPreferences prefs = Sp.get(context);
        return prefs.getLong("BG_TRIP_LOCATION_RECEIVED_MILLIS", 0);
    }

    /**
     * Runs every check in getNonStartReasons on each call, so the result reflects the current
     * state and is not cached.
     */
    public static boolean isTripRecordingEnabled(@NonNull Context context) {
        List<NonStartReasons> res = getNonStartReasons(context);
        return res.isEmpty();
    }

    /**
     * Each check runs on its own and appends its reason, so several reasons can be returned
     * together, in the order of the checks. For example, a PHONE_ONLY detector in airplane mode
     * with power save on yields AIRPLANE_MODE and POWER_SAVE, plus any other reasons that apply.
     */
    public static List<NonStartReasons> getNonStartReasons(@NonNull Context context) {
        AppConfiguration config = AppConfiguration.getConfiguration(context);
        List<NonStartReasons> res = new ArrayList<>();

        if (LocationUtils.isAirplaneModeOn(context)) {
            res.add(NonStartReasons.AIRPLANE_MODE);
        }
        if (!ConnectionManager.get(context).isValidCountry()) {
            res.add(NonStartReasons.INVALID_COUNTRY);
        }
        if (!UserManager.get(context).isAfterStartRecordingDate()) {
            res.add(NonStartReasons.USER_BEFORE_START_RECORDING_DATE);
        }
        // Zero days left already counts as expired: a value of 0 adds USER_AFTER_EXPIRED_DATE, and
        // 1 does not.
        if (UserManager.get(context).getDaysRemainingInTrial() <= 0) {
            res.add(NonStartReasons.USER_AFTER_EXPIRED_DATE);
        }
        if (!config.isDriveDetectionAllowedByServer()) {
            res.add(NonStartReasons.REMOTE_KILL_SWITCH);
        }
        if (!config.isDriveDetectionAllowedByClient()) {
            res.add(NonStartReasons.USER_DRIVE_DETECTION_DISABLED);
        }
        // Off-duty status is consulted only for fleet users.
        if (config.isFleetUser() && FleetScheduleManager.get(context).isOffDuty()) {
            res.add(NonStartReasons.FLEET_OFF_DUTY);
        }

        // Detector-specific checks: TAG needs Bluetooth scanning, and PHONE_ONLY checks standby,
        // battery and power save. A detector type with no case here adds no reason at this step.
        switch (config.getActiveDriveDetector()) {
            case TAG: {
                if (!TagConstants.canBtScan(context)) {
                    res.add(NonStartReasons.BT_DISABLED);
                }
                break;
            }
            case PHONE_ONLY: {
                if (StandbyModeManager.get(context).isInStandby()) {
                    res.add(NonStartReasons.STANDBY_ENABLED);
                }

                BatteryMonitor batteryMonitor = BatteryMonitor.get(context);
                if (!batteryMonitor.isBatteryOkToRecordDrive(true)) {
                    res.add(NonStartReasons.LOW_BATTERY);
                }

                if (isInPowerSave(context)) {
                    res.add(NonStartReasons.POWER_SAVE);
                }
                break;
            }
        }

        // Only a definite true adds BACKGROUND_RESTRICTED; null, whether from an older release or
        // an error, is ignored.
        Boolean res2 = isBackgroundRestricted(context);
        if (res2 != null && res2) {
            res.add(NonStartReasons.BACKGROUND_RESTRICTED);
        }

        if (!config.isAuthenticated()) {
            res.add(NonStartReasons.NOAUTH);
        }

        return res;
    }

    /**
     * Ask Google Play to send broadcasts from the user activity recognition every time a drive starts or ends.
     */
    public static void createUserActivityTransitions(@NonNull String tag, @NonNull Context context) {
        // Once a registration has succeeded, the call returns right away. A failed or timed-out
        // attempt leaves the flag false, so the next call tries again.
        synchronized (BgTripUtils.class) {
            if (mCreatedUserActivityTransitions) {
                // a previous call was successful
                return;
            }
        }

        Intent intent1 = new Intent(context, BgTripReceiver.class);
        intent1.setAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION");
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent and creates a new one, so each
        // attempt replaces the previous broadcast target for this action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);

        // The latch blocks the caller until Play services reports completion or the wait below
        // runs out.
        final CountDownLatch latch = new CountDownLatch(1);

        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(new ActivityTransitionRequest(getActivityTransitions(context)), pendingIntent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            synchronized (BgTripUtils.class) {
                                mCreatedUserActivityTransitions = true;
                            }

                            CLog.i(tag, "createUserActivityTransitions OK");
                        } else {
                            CLog.w(tag, "createUserActivityTransitions failed");
                        }
                        // Counted down on both success and failure, so the waiting caller is
                        // released either way.
                        latch.countDown();
                    }
                });

        try {
            // Waits at most 10 seconds and ignores the result of await. On timeout the method
            // returns while the request is still pending, and a later success still sets the flag.
            // An interrupt ends the wait early and is only logged.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tag, "createUserActivityTransitions", e);
        }
    }
}
