package com.talvario.drivewell.service.bgtripdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

import java.util.concurrent.TimeUnit;

/** Broadcast receiver that hands the intents of the background trip detection to the detector.
 *
 */

public class BgTripReceiver extends BroadcastReceiver {
    static final String TAG = "BgTripReceiver";

    private static long sLastPoke = 0;

    /**
     * Forwards the received intent to the trip detector, unless the detector is disabled.
     */

    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        final DetectorSettings detectorSettings = DetectorSettings.getInstance(context);

        if (!detectorSettings.isDetectorEnabled()) {
            return;
        }

        final long startTime = SystemClock.elapsedRealtime();
        CmtService.init(context, "BgTripReceiver", intent);
        PendingTask task = new PendingTask() {
            @Override
            public void execute() {
                // this code is invoked after the detector has processed the intent,
                // so we can report some stats here

                long duration  = SystemClock.elapsedRealtime() - startTime;

                if (duration > 5000) {
                    CLog.w(TAG, "finished id=" + id + " duration=" + duration + " " + action.replace("com.talvario.bgtripdetector.", ""));
                }
            }
        };
        BgTripDetector.getInstance(context).enqueue(context, intent, task);
    }

    /**
     * Sends the bootstrap action to the trip detector.
     *
     * @param tag caller label
     * @param context context
     */
    public static void bootstrap(@NonNull String tag, @NonNull Context context) {
        synchronized (BgTripReceiver.class) {
            sLastPoke = SystemClock.uptimeMillis();
        }

        PendingTask task = new PendingTask() {
            @Override
            public void execute() {
            }
        };
        Intent intent = new Intent("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP");
        BgTripDetector.getInstance(context).enqueue(context, intent, task);
    }

    /**
     * Bootstraps the detector again if the last bootstrap or poke is more than five minutes old.
     * @param tag trigger label for the log message
     * @param context context
     */
    public static void poke(@NonNull String tag, @NonNull Context context) {
        boolean doBootStrap = false;
        synchronized (BgTripReceiver.class) {
            long now = SystemClock.uptimeMillis();
            if (now - sLastPoke > TimeUnit.MINUTES.toMillis(5)) {
                CLog.i(TAG, "poke->bootstrap, trigger=" + tag);
                sLastPoke = now;
                doBootStrap = true;
            }
        }
        if (doBootStrap) {
            bootstrap(tag, context);
        }
    }
}
