package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.sync.SyncJobService;
import com.talvario.drivewell.service.config.ConfigFetchJobService;
import com.talvario.drivewell.service.stillness.PhoneIsIdleJobService;
import com.talvario.drivewell.service.types.AppImportance;

public class ServiceUtils
{
    private static final String APP_FOREGROUNDED_MILLIS = "APP_FOREGROUNDED_MILLIS";

    protected static String APP_UPGRADED_WAKEUP_REQUIRED_FLAG = "APP_UPGRADED_WAKEUP_REQUIRED_FLAG";
    private static final String TAG = "ServiceUtils";


    public static AppImportance getAppImportance()
    {
        // getMyMemoryState fills the passed object with the calling process's state, including its
        // importance.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return AppImportance.getAppImportance(myProcess.importance);
    }


    /**
     * Programmatically start the CMT background service if it doesn't appear to be running,
     * by handing a Trip Start Detected intent to AutoStartReceiver.
     *
     * This happens when:
     * 1. The app was last foregrounded longer ago than the configured maximum and CmtService
     *    is not running.
     * 2. The app has been upgraded (the upgrade flag is set); the flag is then cleared.
     *
     * Neither launch happens if the service is configured to run in the background.
     *
     * The method is synchronized, so it can be called from several threads at once.
     */
    public static synchronized void backstopServiceWakeup(@NonNull String tag, @NonNull Context context) {
        final boolean doNotLaunchServiceHere =
                AppConfiguration.getConfiguration(context).doesServiceRunInBackground();
        // When the app was never foregrounded, the stored time is 0. The elapsed value is then the
        // whole epoch offset, which exceeds any positive maximum.
        final long fgElapsedMillis = System.currentTimeMillis() - getLastAppForegroundedMillis(context);
        final long maxFgElapsedMillis = AppConfiguration.getConfiguration(context).getMaxAppForegroundElapsed();
        // A maximum of 0 or less turns off the time-based launch entirely.
        if (maxFgElapsedMillis > 0 && fgElapsedMillis > maxFgElapsedMillis && !CmtService.isRunning() &&  !doNotLaunchServiceHere) {
            CLog.w(tag, "backstopServiceWakeup, fg elapsed "+fgElapsedMillis+">"+maxFgElapsedMillis);
            Intent in = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            // Belief 1 marks the time-based launch, and the upgrade path below sends 2.
            in.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            AutoStartReceiver.launch(context, in);
        }

        SharedPreferences prefs = Sp.get(context);
        boolean doesRequireLaunchPostAppUpgrade =
                prefs.getBoolean(APP_UPGRADED_WAKEUP_REQUIRED_FLAG, false);
        if (doesRequireLaunchPostAppUpgrade) {
            if (!doNotLaunchServiceHere) {
                CLog.i(tag, "backstopServiceWakeup, app upgrade triggering service launch");
                Intent in = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
                in.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
                AutoStartReceiver.launch(context, in);
            }

            // The flag is cleared even when doNotLaunchServiceHere skipped the launch, so it is
            // used up either way.
            prefs.edit().remove(APP_UPGRADED_WAKEUP_REQUIRED_FLAG).apply(); // so the upgrade launch happens only once
        }
    }

    public static void updateAppForegroundedMillis(@NonNull Context context)
    {
        // used to measure the time since the app was last foregrounded, see backstopServiceWakeup
        SharedPreferences prefs = Sp.get(context);
        prefs.edit().putLong(APP_FOREGROUNDED_MILLIS, System.currentTimeMillis()).apply();
    }


    private static long getLastAppForegroundedMillis(@NonNull Context context)
    {
        SharedPreferences prefs = Sp.get(context);
        // Defaults to 0 when the app was never foregrounded.
        long time = prefs.getLong(APP_FOREGROUNDED_MILLIS, 0);
        return time;
    }

    public static void scheduleBackgroundJobs(@NonNull String tag, @NonNull Context context)
    {
        ConfigFetchJobService.scheduleRecurring(context);
        // The idle job is scheduled only for the TAG drive detector. The other jobs are always
        // scheduled.
        if (AppConfiguration.getConfiguration(context).getActiveDriveDetector() == DriveDetectorType.TAG) {
            PhoneIsIdleJobService.scheduleJob(context);
        }

        SyncJobService.scheduleRecurring(context);

        // Schedules the BatteryChargingJobService
        BatteryChargingJobService.scheduleRecurring(context);

        CLog.i(tag, "scheduleBackgroundJobs");
    }

    
}
