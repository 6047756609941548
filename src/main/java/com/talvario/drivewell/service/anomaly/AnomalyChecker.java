/*
 * Runs a health check of the drive-detection prerequisites on one background HandlerThread:
 * Bluetooth scanning ability, presence of the location system service, coarse and fine location
 * permissions, and the network and GPS providers. Callers on any thread use get() to obtain the
 * single instance, then post PING through checkNow(String) or CLEAR through clearState().
 * AnomalyHandler runs checkNow() or clear() one at a time on that thread, so the cached last-seen
 * states are only read and written there. Notifications and telemetry events change only when a
 * cached state changes. When the user is not authenticated or detection is inactive, the related
 * notifications are force-hidden instead.
 */
package com.talvario.drivewell.service.anomaly;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.types.AppImportance;

public class AnomalyChecker {
    /**
     * Key of a boolean in the Sp preferences; checkNow() only reads it here and removes it once
     * the app is at FOREGROUND importance.
     */
    public static String APP_LAUNCH_REQUIRED_FLAG = "APP_LAUNCH_REQUIRED_FLAG";
    private static final String TAG = "AnomalyChecker";

    // messages
    private static final int PING = 1000;
    private static final int CLEAR = 1001;

    /**
     * Process-wide instance, created lazily by get() under the class lock.
     */
    private static AnomalyChecker sAnomalyChecker;

    private final Context mContext;
    private AnomalyHandler mHandler;
    /**
     * Last Bluetooth event logged; null until the first Bluetooth check, so that check always
     * logs.
     */
    private FraudTuple.FraudEvent mLastBtEvent = null;
    /**
     * Tri-state caches: null means not checked since construction or the last clear(), which
     * forces the next check to report; otherwise they hold the last value reported.
     */
    private Boolean mNetLocPermissionOk = null;
    private Boolean mGpsPermissionOk = null;
    private Boolean mNetLocEnabled = null;
    private Boolean mGpsEnabled = null;
    /**
     * Starts true, so a missing LocationManager is reported once on the change to false, and
     * recovery once on the change back.
     */
    private boolean mLocationServicesAvailable = true;

    /**
     * Synchronized on the class so that concurrent first calls create one instance; the context
     * passed to later calls is ignored.
     */
    synchronized public static AnomalyChecker get(@NonNull Context appContext) {
        if (sAnomalyChecker == null) {
            sAnomalyChecker = new AnomalyChecker(appContext);
        }
        return sAnomalyChecker;
    }

    private AnomalyChecker(Context appContext) {
        // never hold on to an activity context!
        mContext = appContext.getApplicationContext();
    }

    // post a clear message
    synchronized public void clearState() {
        // initHandler() runs under the instance lock from both public methods, so at most one
        // HandlerThread is started.
        initHandler();
        // CLEAR is queued behind any PING already posted, so those checks still run against the
        // old cached state.
        mHandler.sendEmptyMessage(CLEAR);
    }

    // post a check
    synchronized public void checkNow(@NonNull String reason) {
        initHandler();
        // The check runs later on the handler thread; this call returns at once.
        mHandler.sendEmptyMessage(PING);
    }

    /**
     * Lazily starts a HandlerThread named after TAG and binds AnomalyHandler to its looper;
     * nothing here ever quits that thread.
     */
    private void initHandler()  {
        if (mHandler == null) {
            HandlerThread ht = new HandlerThread(TAG);
            ht.start();
            mHandler = new AnomalyHandler(ht.getLooper());
        }
    }


    // only executed in handler thread
    private void clear() {
        // Restores every cache to its starting value, so the next PING re-reports each state as if
        // the checker had just been created.
        mLastBtEvent = null;
        mNetLocPermissionOk = null;
        mGpsPermissionOk = null;
        mNetLocEnabled = null;
        mGpsEnabled = null;
        mLocationServicesAvailable = true;
    }

    // only executed in handler thread
    private void checkNow() {
        // The full check runs only when the user is authenticated and drive detection is active;
        // otherwise the else branch hides the notifications.
        ServiceNotificationManager manager = ServiceNotificationManager.getInstance(mContext);
        Configuration config = AppConfiguration.getConfiguration(mContext);
        if (config.isAuthenticated() && config.isDriveDetectionActive()) {
            // Bluetooth is checked only when the tag detector is active or the svr option is on;
            // otherwise Bluetooth state is neither shown nor logged.
            if (
                config.getActiveDriveDetector() == DriveDetectorType.TAG
                || config.isSvrEnabled()) {

                boolean btOn = TagConstants.canBtScan(mContext);
                if (btOn) {
                    manager.hide(ServiceNotificationType.BTLE_DISABLED);
                } else {
                    // Unlike the location notifications below, BTLE_DISABLED is shown and a
                    // Bluetooth scan bootstrap is started on every check while scanning is
                    // unavailable, not only when the state changes.
                    manager.show(ServiceNotificationType.BTLE_DISABLED, -1);

                    // start a BT check
                    BtScanBootstrapper.getInstance(mContext).start();
                }
                // Telemetry is deduplicated against mLastBtEvent: a run of OFF, OFF, ON logs OFF
                // and then ON.
                if (btOn) {
                    FraudTuple.FraudEvent btState = FraudTuple.FraudEvent.BLUETOOTH_ON;
                    if (btState != mLastBtEvent) {
                        mLastBtEvent = btState;
                        TelemetryLogger.logFraudEvent(btState);
                    }
                } else {
                    FraudTuple.FraudEvent btState = FraudTuple.FraudEvent.BLUETOOTH_OFF;
                    if (btState != mLastBtEvent) {
                        mLastBtEvent = btState;
                        TelemetryLogger.logFraudEvent(btState);
                    }
                }
            }

            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // A null LocationManager ends the check early, skipping the permission, provider and
            // app-launch checks. LOCATION_SERVICES_MISSING is logged only on the first such check.
            if (locationManager == null) {
                // location services unavailable.  This is different from turned off!
                if (mLocationServicesAvailable) {
                    CLog.e(TAG,"Cannot access LocationManager");
                    mLocationServicesAvailable = false;

                    TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.LOCATION_SERVICES_MISSING);
                }
                return;
            } else {
                // Logs LOCATION_SERVICES_AVAILABLE once when the service reappears after having
                // been missing.
                if (!mLocationServicesAvailable) {
                    mLocationServicesAvailable = true;
                    TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.LOCATION_SERVICES_AVAILABLE);

                }
            }

            // check permission before querying the provider
            boolean netlocPermOk = ActivityCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // The null test comes first so that || stops there, and the Boolean is only unboxed
            // once it has been set.
            if (mNetLocPermissionOk == null || mNetLocPermissionOk != netlocPermOk) {
                // show/hide notification
                FraudTuple.FraudEvent fraudEvent = FraudTuple.FraudEvent.NETLOC_PERMISSION_MISSING;
                // A missing permission shows NETLOC_PERMISSION and logs NETLOC_PERMISSION_MISSING;
                // a granted one hides it and logs NETLOC_PERMISSION_GRANTED.
                if (!netlocPermOk) {
                    manager.show(ServiceNotificationType.NETLOC_PERMISSION, -1);
                } else {
                    manager.hide(ServiceNotificationType.NETLOC_PERMISSION);
                    fraudEvent = FraudTuple.FraudEvent.NETLOC_PERMISSION_GRANTED;
                }
                TelemetryLogger.logFraudEvent(fraudEvent);

                mNetLocPermissionOk = netlocPermOk;
            }

            // The provider is queried only with permission, and getProvider() != null covers
            // devices without a network provider; either gap counts as off.
            boolean netlocOn = netlocPermOk
                    && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (mNetLocEnabled == null || netlocOn != mNetLocEnabled) {
                // show/hide notification
                FraudTuple.FraudEvent fraudEvent = FraudTuple.FraudEvent.NETLOC_OFF;
                if (!netlocOn) {
                    // When the permission is missing, only the permission notification is shown,
                    // but NETLOC_OFF is still logged.
                    if (netlocPermOk) {
                        manager.show(ServiceNotificationType.NETLOC, -1);
                    }
                } else {
                    manager.hide(ServiceNotificationType.NETLOC);
                    fraudEvent = FraudTuple.FraudEvent.NETLOC_ON;
                }
                TelemetryLogger.logFraudEvent(fraudEvent);

                mNetLocEnabled = netlocOn;
            }

            // Fine-location permission and the GPS provider follow the same change-only pattern as
            // the network checks above.
            boolean gpsPermOk = ActivityCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (mGpsPermissionOk == null || mGpsPermissionOk != gpsPermOk) {
                // show/hide notification
                FraudTuple.FraudEvent fraudEvent = FraudTuple.FraudEvent.GPS_PERMISSION_MISSING;
                if (!gpsPermOk) {
                    manager.show(ServiceNotificationType.GPS_PERMISSION, -1);
                } else {
                    manager.hide(ServiceNotificationType.GPS_PERMISSION);
                    fraudEvent = FraudTuple.FraudEvent.GPS_PERMISSION_GRANTED;
                }
                TelemetryLogger.logFraudEvent(fraudEvent);

                mGpsPermissionOk = gpsPermOk;
            }
            boolean gpsOn =
                    gpsPermOk
                    && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (mGpsEnabled == null || gpsOn != mGpsEnabled) {
                // The GPS provider's state is logged as LOCATION_SERVICES_OFF or
                // LOCATION_SERVICES_ON.
                FraudTuple.FraudEvent fraudEvent = FraudTuple.FraudEvent.LOCATION_SERVICES_OFF;
                if (!gpsOn) {
                    if (gpsPermOk) {
                        manager.show(ServiceNotificationType.GPS, -1);
                    }
                } else {
                    manager.hide(ServiceNotificationType.GPS);
                    fraudEvent = FraudTuple.FraudEvent.LOCATION_SERVICES_ON;
                }

                mGpsEnabled = gpsOn;
                TelemetryLogger.logFraudEvent(fraudEvent);
            }
        } else {
            // hide notifications while the service is not active

            manager.forceHide(ServiceNotificationType.BTLE_DISABLED);
            manager.forceHide(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
            manager.forceHide(ServiceNotificationType.GPS);
            manager.forceHide(ServiceNotificationType.GPS_PERMISSION);
            manager.forceHide(ServiceNotificationType.NETLOC);
            manager.forceHide(ServiceNotificationType.NETLOC_PERMISSION);
            manager.forceHide(ServiceNotificationType.SUSPENDED_POWER_SAVE);
            manager.forceHide(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
        }


        // Reached after both branches above, but not after the early return for a null
        // LocationManager.
        AppImportance importance = ServiceUtils.getAppImportance();
        AppImportance required = AppImportance.FOREGROUND;

        SharedPreferences prefs = Sp.get(mContext);
        boolean appLaunchWasRequired = prefs.getBoolean(APP_LAUNCH_REQUIRED_FLAG, false);
        // While the flag is set, FOREGROUND importance removes it; any other importance leaves it
        // in place and only logs.
        if (appLaunchWasRequired) {
            if (importance == required) {
                CLog.i(TAG,"App launch is no longer required");
                prefs.edit().remove(APP_LAUNCH_REQUIRED_FLAG).apply();
            } else {
                CLog.i(TAG,"Last attempt to launch service failed");
            }
        }

    }

    /**
     * Handles queued messages one at a time on the HandlerThread's looper, which keeps all cached
     * state on that thread; unknown message codes are ignored.
     */
    private class AnomalyHandler extends Handler {
        AnomalyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PING:
                    checkNow();
                    break;
                case CLEAR:
                    clear();
                    break;
            }
        }
    }
}
