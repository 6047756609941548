/*
 * Runs every Bluetooth scan decision on one background HandlerThread. start() and reset() only
 * post a message, and each message re-reads login, configuration, stillness and TagController
 * state, then starts or stops SvrScanManager and TagScanManager. The results are kept for
 * getTripRecordingEnabled(). A reset differs from a start only in passing true as the managers'
 * last argument and in scheduling PhoneIsIdleJobService. That flag is cleared at the end of each
 * pass. Each pass also hands the managers a rolling cycle number from 0 to 255.
 */
package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.stillness.PhoneIsIdleJobService;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.svr.SvrTagHandler;
import com.talvario.drivewell.service.tag.TagController;

/**
 * Evaluates login, configuration and phone state on a background thread and starts or stops
 * the Bluetooth scans accordingly.
 */

public class BtScanBootstrapper {
    private static final String TAG="BtScanBootstraper";

    /**
     * Message codes handled by BootstrapHandler; any other code is ignored.
     */
    static final int MSG_START = 1000;
    static final int MSG_RESET = 1001;


    /**
     * Created lazily by ensureHandler() on the first start() or reset().
     */
    private BootstrapHandler handler;
    /**
     * Last values computed by evaluate() on the handler thread; they are written and read through
     * synchronized accessors so other threads see the latest pass.
     */
    private boolean scanEnabled=false, tripRecordingEnabled=false;

    private final Context appContext;
    private final AppConfiguration config;

    private static BtScanBootstrapper instance;

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * on to a caller's context.
     */
    private BtScanBootstrapper(Context context) {
        CLog.init(context);
        appContext = context.getApplicationContext();
        config = AppConfiguration.getConfiguration(appContext);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their argument.
     */
    public synchronized static BtScanBootstrapper getInstance(Context context) {
        if (instance == null) {
            instance = new BtScanBootstrapper(context);
        }
        return instance;
    }

    /**
     * Returns at once; the evaluation happens later on the handler thread, so the scan state is
     * not yet updated when this returns.
     */
    public synchronized void start() {
        ensureHandler();
        handler.sendEmptyMessage(MSG_START);
    }

    public synchronized void reset(String reason) {
        CLog.i(TAG, "reset: "+reason);
        ensureHandler();
        handler.sendEmptyMessage(MSG_RESET);
    }

    private synchronized void setScanEnabled(boolean enabled) {
        this.scanEnabled = enabled;
    }

    private synchronized void setTripRecordingEnabled(boolean enabled) {
        this.tripRecordingEnabled = enabled;
    }

    public synchronized boolean getTripRecordingEnabled() {
        return this.tripRecordingEnabled;
    }

    /**
     * Called only from synchronized start() and reset(), so two callers cannot each create a
     * thread.
     */
    private void ensureHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new BootstrapHandler(thread.getLooper());

        }

    }

    private class BootstrapHandler extends Handler {

        private boolean resetRequested = false;

        BootstrapHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_START:
                    // Drops any further queued starts, because one evaluation reads the current
                    // state anyway; queued MSG_RESET messages are left in place.
                    removeMessages(MSG_START);
                    evaluate();
                    break;
                case MSG_RESET:
                    removeMessages(MSG_RESET);
                    // Stays true through this evaluate() call and is cleared at its end, so only
                    // this pass acts as a reset.
                    resetRequested = true;
                    evaluate();
                    break;
                default:
                    break;

            }
        }

        /**
         * Rolling pass counter handed to the scan managers; it only ever holds 0 to 255.
         */
        private int cycle = 0;

        private void evaluate() {
            // Captured before the increment, so the first pass uses 0; the pass that gets 255 sets
            // cycle to 256, which wraps to 0.
            final int cycleForThisCall = cycle;
            cycle++;
            if (cycle >= 256) {
                cycle = 0;
            }

            final boolean authenticated = config.isAuthenticated();

            final boolean inSvr = authenticated
                    && config.isSvrEnabled();

            // Unlike inSvr, this comes from TagConstants.canBtScan, not from the configuration's
            // SVR flag.
            final boolean svrEnabled = authenticated && TagConstants.canBtScan(appContext);

            final boolean deviceDetectionOn = authenticated
                    && config.getActiveDriveDetector()==DriveDetectorType.TAG;

            final boolean phoneIsIdle= StillnessDetector.get(appContext).isStill();

            // Tag-based trip recording needs the TAG detector, no tag connecting or connected, a
            // phone that is not idle, and the background trip setting.
            final boolean tripRecordingEnabled =
                    deviceDetectionOn
                    && !TagController.isConnecting()
                    && !TagController.isConnected()
                    && !phoneIsIdle
                    && BgTripUtils.isTripRecordingEnabled(appContext);

            // SVR scanning is blocked while a tag is connecting or the phone is idle; an already
            // connected tag does not block it.
            final boolean scanEnabled = inSvr
                    && !TagController.isConnecting()
                    && !phoneIsIdle;

            // Stored before any manager call, so getTripRecordingEnabled() reflects this pass even
            // if a later call is interrupted.
            setScanEnabled(scanEnabled);
            setTripRecordingEnabled(tripRecordingEnabled);

            // Clears the seen tags whenever either SVR condition fails, even if scanning was
            // already off.
            if (!inSvr || !svrEnabled) {
                // Scanning is not allowed, so drop the cached tags.
                SvrTagHandler.getInstance(appContext).clearSeenTags();
            }

            // The scan managers are used only from API 21; on older devices neither manager is
            // touched.
            if (Build.VERSION.SDK_INT>=21) {
                try {
                    if (scanEnabled && svrEnabled) {
                        SvrScanManager.getInstance(appContext).start(cycleForThisCall, resetRequested);
                    }
                    else {
                        SvrScanManager.getInstance(appContext).stop(cycleForThisCall, resetRequested);
                    }

                    // The tag scan is stopped when either the scan permission check or trip
                    // recording fails. Otherwise an existing phone connection is resumed first,
                    // and the scan starts only if that returns false.
                    if (!svrEnabled || !tripRecordingEnabled) {
                        TagScanManager.getInstance(appContext).stop(cycleForThisCall, resetRequested);
                    }
                    else {
                        // Prefer resuming an existing phone connection over starting a tag scan.
                        if (!TagController.getInstance(appContext).resumePhoneConnection()) {
                            // fall back to the scan process
                            TagScanManager.getInstance(appContext).start(cycleForThisCall, resetRequested);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt in the SVR step skips the tag step for this pass; the next
                    // message re-evaluates.
                    CLog.e(TAG, "Unexpectedly interrupted", e);
                }

            }

            // Below API 26 the service is started on every pass where either scan is wanted, even
            // if it is already running.
            if (Build.VERSION.SDK_INT<26) {
                if (scanEnabled || tripRecordingEnabled) {
                    // always start, even if already running
                    Intent svcIntent = new Intent(appContext, BtScan4Service.class);
                    appContext.startService(svcIntent);
                }
            }
            // Runs on every pass while tag detection is off, not only when it turns off.
            if (!deviceDetectionOn) {
                TagController.shutdown();
            }

            // The idle job is scheduled only on reset passes, and only while tag detection is on.
            if (resetRequested&&deviceDetectionOn) {
                PhoneIsIdleJobService.scheduleJob(appContext);

            }
            resetRequested = false;
        }

    }

}
