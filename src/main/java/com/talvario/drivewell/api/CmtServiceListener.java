/*
 * Base for the service's state handler. Subclasses provide the notifications and their id.
 * onStateChanged stops the service on NO_AUTH, leaves it in the background when the configuration
 * says so, and otherwise promotes it to the foreground with the fleet or the regular notification.
 * Each state is logged to CLog and telemetry together with the app importance, and a repeat of the
 * previous state is skipped.
 */
package com.talvario.drivewell.api;

import android.app.Notification;
import android.support.annotation.NonNull;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.tuple.ServiceStateTuple;
import com.talvario.drivewell.service.types.AppImportance;

public abstract class CmtServiceListener {
    private static final String TAG = "CmtServiceListener";
    public final CmtService cmtService;
    private final AppConfiguration mConfig;

    /**
     * Null at start, so the first state reported is always logged.
     */
    private ServiceState mPreviousServiceState = null;

    public CmtServiceListener(CmtService cmtService) {
        this.cmtService = cmtService;
        mConfig = AppConfiguration.getConfiguration(cmtService);
    }

    public abstract Notification getNotification(@NonNull ServiceState state);

    public abstract Notification getFleetNotification(@NonNull ServiceState state);

    public abstract int getNotificationId();

    public void onStateChanged(@NonNull ServiceState state) {
        boolean inForegroundNow = false;
        // NO_AUTH is logged as not in foreground, and then the service stops itself without
        // posting a notification.
        if (state == ServiceState.NO_AUTH) {
            logForeground(inForegroundNow, state);
            CLog.i(TAG, "Stopping service: NOAUTH and not bound");
            cmtService.stopSelf();
            return;
        }
        if (mConfig.doesServiceRunInBackground()) {
            logForeground(inForegroundNow, state);
        } else {
            Notification notification;
            if(!mConfig.isFleetUser()) {
                notification = getNotification(state);
            } else {
                notification = getFleetNotification(state);
            }
            // Called on every non-background state change, so the notification is refreshed even
            // when the logged state has not changed.
            cmtService.startForeground(getNotificationId(), notification);
            inForegroundNow = true;
            logForeground(inForegroundNow, state);
        }
    }

    private void logForeground(boolean inForegroundNow, @NonNull ServiceState state) {
        // Deduplication compares only the state; a change in foreground status alone with the same
        // state is not logged.
        if (state.equals(mPreviousServiceState)) return;
        mPreviousServiceState = state;

        AppImportance ai = ServiceUtils.getAppImportance();
        CLog.i(TAG, "serviceState: " + state + " importance=" + ai);
        TelemetryLogger.logServiceState(new ServiceStateTuple(
                inForegroundNow, state, ai));
    }

    public void onDestroy() {
        logForeground(false, ServiceState.ON_DESTROY);
    }

}
