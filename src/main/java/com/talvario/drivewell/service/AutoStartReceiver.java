/*
 * Reacts to boot, app upgrade and fleet schedule broadcasts by deciding whether to start the trip
 * recording service, then hands an explicit-component intent to a shared start routine. onReceive
 * computes one start condition from the configuration and fleet duty state and applies it to boot
 * and upgrade, while the fleet period-ended action skips it. Every start, including the static
 * launch entry point, goes through startServiceNow, which can still refuse a background start when
 * process importance is too low, and otherwise notifies the watchdog and the user about background
 * restriction.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.types.AppImportance;

/**
 * Starts the trip recording service on boot, on upgrade, or when a fleet recording schedule period ends.
 */
public class AutoStartReceiver extends BroadcastReceiver {
    /**
     * Reassigned at the start of every onReceive call, so it holds the configuration read for the
     * latest broadcast.
     */
    AppConfiguration configuration = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, "AutoStartReceiver", intent);
        configuration = AppConfiguration.getConfiguration(context);
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            CLog.i("AutoStartReceiver", "ACTION_MY_PACKAGE_REPLACED");
            // Background jobs are rescheduled after every upgrade, whether or not the service is
            // restarted below.
            ServiceUtils.scheduleBackgroundJobs("AutoStartReceiver", context);
        }

        // start right away only when the service prefers the foreground or a fleet user is on duty
        boolean startIsOk = configuration.isRunningServiceInForegroundPreferred() ||
                (configuration.isFleetUser() && !FleetScheduleManager.get(context).isOffDuty());

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            CLog.w("AutoStartReceiver", "Device boot completed");
            if (startIsOk) {
                startService(context, intent, "boot");
            }
        }

        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) && startIsOk) {
            CLog.i("AutoStartReceiver", "My package replaced");
            restartService(context, intent, "pkg_replaced");
            CmtService.toast(context, "AutoStartReceiver", "Restarted driving monitor after upgrade", false);
        }

        // The fleet on-duty start does not check startIsOk; the only gate left is the importance
        // check in startServiceNow.
        if (action.equals("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED")) {
            startService(context, intent, "fleet_onduty");
        }

        // Reboot and shutdown are only logged; no service call is made for them.
        if (action.equals(Intent.ACTION_REBOOT)) {
            CLog.w("AutoStartReceiver", "Device reboot");
        }

        if (action.equals(Intent.ACTION_SHUTDOWN)) {
            CLog.w("AutoStartReceiver", "Device shutdown");
        }
    }

    /**
     * Stops the service, waits one second, then starts it with the receiver's action. If no
     * service component is configured it returns before stopping, so nothing is restarted; an
     * interrupted sleep is logged and the start still goes ahead.
     */
    private void restartService(Context context, Intent intent, String reason) {
        CLog.i("AutoStartReceiver", "restartService: stopping");
        Intent serviceIntent = getServiceIntent(context);
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
        } else {
            CLog.e("AutoStartReceiver", "restartService: aborting stop because bad service intent");
            return;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e("AutoStartReceiver", e.toString());
        }
        CLog.i("AutoStartReceiver", "restartService: starting");
        startService(context, intent, reason);
    }

    /**
     * Builds an explicit intent to the configured service and gives it the broadcast's action, so
     * the service sees, for example, boot completed or the fleet action; a missing component is
     * logged with the reason and nothing starts.
     */
    private void startService(Context context, Intent intent, String reason) {
        Intent serviceIntent = getServiceIntent(context);
        if (serviceIntent != null) {
            // carry over whatever action was passed to us
            serviceIntent.setAction(intent.getAction());
        } else {
            CLog.e("AutoStartReceiver", "startService: aborting start because null service intent. Receiver intent=" + intent + " reason=" + reason);
            return;
        }
        startServiceNow(context, serviceIntent);
    }

    /**
     * Returns an intent addressed to the configured trip recording component, or null when the
     * configuration names none.
     */
    private Intent getServiceIntent(Context context) {
        ComponentName componentName =
                AppConfiguration.getConfiguration(context)
                        .getComponentName(AppConfiguration.TRIP_RECORDING_SERVICE);
        if (componentName != null) {
            return new Intent().setComponent(componentName);
        }
        return null;
    }

    /**
     * Static entry used without a broadcast: the caller's intent is itself changed to target the
     * service, and a null intent is replaced by one carrying the trip-start-detected action.
     */
    public static void launch(Context context, Intent intent) {
        CmtService.init(context, "AutoStartReceiver", intent);
        ComponentName componentName =
                AppConfiguration.getConfiguration(context).getComponentName(AppConfiguration.TRIP_RECORDING_SERVICE);
        if (componentName != null) {
            if (intent == null) {
                intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
            }
            Intent serviceIntent = intent.setComponent(componentName);
            startServiceNow(context, serviceIntent);
        } else {
            CLog.e("AutoStartReceiver", "launch: null service intent");
        }
    }

    /**
     * Shared start path. A fresh start in background mode is refused unless app importance is one
     * of the five listed levels; when the service is already running, the importance check is
     * skipped.
     */
    private static void startServiceNow(Context context, Intent serviceIntent) {
        boolean alreadyRunning = CmtService.isRunning();
        AppConfiguration appConfig = AppConfiguration.getConfiguration(context);
        boolean runInBackground = appConfig.doesServiceRunInBackground();

        AppImportance appImportance = ServiceUtils.getAppImportance();
        if (!alreadyRunning && runInBackground) {
            switch (appImportance) {
                case FOREGROUND:
                case VISIBLE:
                case TOP_SLEEPING:
                case PERCEPTIBLE:
                case FOREGROUND_SERVICE:
                    break; // can start
                // Any other importance aborts the start, and the raw importance code from
                // ActivityManager is logged beside the mapped value.
                default:
                    ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(myProcessInfo);
                    int code = myProcessInfo.importance;
                    CLog.w("AutoStartReceiver", "Cannot start service in background when appImportance is " + appImportance +
                            " code=" + code);
                    return;
            }
        }

        CLog.i("AutoStartReceiver", "launch: " + serviceIntent + " already running=" + alreadyRunning + " appImportance=" + appImportance);
        // The watchdog hears only about launches of a service that was not already running.
        if (!alreadyRunning) {
            ServiceWatchdog.getInstance(context).onLaunchRequested();
        }

        // From Android O, a service not set to run in the background is started as a foreground
        // service, which the platform requires to call startForeground soon after; otherwise a
        // plain startService is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                !runInBackground) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        Boolean isBackgroundRestricted = BgTripUtils.isBackgroundRestricted(context);
        // A null result means the restriction state is unknown, and no notification is shown for
        // it.
        if (isBackgroundRestricted != null && isBackgroundRestricted) {
            CLog.i("AutoStartReceiver", "Notifying user background restricted");
            ServiceNotificationManager.getInstance(context).show(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
        }
    }
}
