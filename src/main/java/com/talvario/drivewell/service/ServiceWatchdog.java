/*
 * Detects a service launch that never completes. onLaunchRequested() arms a 25 second timer on the
 * main looper, and onStarted() cancels it and clears the launch-required flag. If the timer fires
 * while CmtService is not running, the flag is set in shared preferences and AnomalyChecker is
 * asked to check at once. One instance is shared through getInstance().
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;

public class ServiceWatchdog {
    private static ServiceWatchdog instance;

    public static synchronized ServiceWatchdog getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceWatchdog(context);
        }
        return instance;
    }

    private final Context appContext;
    private final Handler handler;

    private final Runnable launchWatchdog = new Runnable() {
        @Override
        public void run() {
            if (CmtService.isRunning()) {
                // Reaching this branch means onStarted() did not cancel the timer even though the
                // service is running.
                CLog.e("ServiceWatchdog", "Launch watchdog fired but service running");
            } else {
                CLog.w("ServiceWatchdog", "Launch Failed");

                // Mark to AnomalyChecker that launch attempt was unsuccessful
                SharedPreferences prefs = Sp.get(appContext);
                prefs.edit().putBoolean(AnomalyChecker.APP_LAUNCH_REQUIRED_FLAG, true).apply();

                AnomalyChecker.get(appContext).checkNow("ServiceWatchdog");
            }
        }
    };

    private ServiceWatchdog(Context context) {
        // Keeps the application context, so the shared instance never holds on to the caller's
        // context.
        this.appContext = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void onLaunchRequested() {
        CLog.i("ServiceWatchdog", "onLaunchRequested");
        // Removing first means a repeated request restarts the 25 second window instead of
        // queueing several checks.
        handler.removeCallbacks(launchWatchdog);
        handler.postDelayed(launchWatchdog, 25 * 1000);
    }

    public void onStarted() {
        CLog.i("ServiceWatchdog", "onStarted");
        handler.removeCallbacks(launchWatchdog);

        // Mark to AnomalyChecker that we have actually launched and hence no need to attempt it again
        SharedPreferences prefs = Sp.get(appContext);
        prefs.edit().remove(AnomalyChecker.APP_LAUNCH_REQUIRED_FLAG).apply();
    }
}
