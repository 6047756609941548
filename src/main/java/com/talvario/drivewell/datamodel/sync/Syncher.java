/*
 * Serializes sync passes. sync adds a callback to a queue and starts a worker thread if needed,
 * and the worker takes one callback at a time, so each caller gets its own full pass. In a pass,
 * the server tasks run only when authenticated and their outcomes fold into one success flag.
 * Config fetch, log upload and tick upload run whether or not the user is authenticated, and they
 * never affect that flag. The pass blocks on latches until both uploads report back, then calls
 * finished with needsReschedule true if any counted task failed.
 */
package com.talvario.drivewell.datamodel.sync;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.DeviceSettingsConstants;
import com.talvario.drivewell.datamodel.types.DeviceSettingsRequest;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.logging.LogUploader;
import com.talvario.drivewell.service.logging.UploadCallback;
import com.talvario.drivewell.service.appserver.AppServerTask;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.tag.VehicleTagSyncTask;
import com.talvario.drivewell.service.ticks.TickUploadCallback;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.DeviceTuple;
import com.talvario.drivewell.service.tuple.SdkConfigTuple;
import com.talvario.drivewell.service.types.LocationPermissionState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Syncher processes queued sync requests on a dedicated "SyncThread".
 *
 * At each sync, Syncher handles:
 * - profile fetch
 * - vehicle fetch and vehicle tag sync (tag drive detector only)
 * - device settings post
 * - config fetch, when a refresh is due
 * - upload clogs
 * - upload tick files, when the network is available or old tick files exist
 */
public class Syncher {
    private static final String TAG = "Syncher";
    private static Syncher sSyncher;

    public static synchronized Syncher get(@NonNull Context context) {
        if (sSyncher == null) {
            sSyncher = new Syncher(context);
        }
        return sSyncher;
    }

    private final Context mContext;
    private final LinkedBlockingQueue<SyncCallback> mQueue = new LinkedBlockingQueue<>();
    private Thread mProcessor;
    /**
     * Read once at construction; the same Configuration object is asked isAuthenticated at the
     * start of each pass.
     */
    private final Configuration mConfig;

    private Syncher(Context context) {
        mContext = context.getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(context);
    }

    public void sync(@NonNull final SyncCallback callback) {

        // The callback is queued before the lock is taken, so a worker that is already running
        // picks it up without a new thread.
        mQueue.add(callback);
        synchronized (this) {
            // A new worker starts when none exists yet or when the current thread's interrupt flag
            // is set.
            if (mProcessor == null || mProcessor.isInterrupted()) {
                mProcessor = new Thread(new QueueWorker(), "SyncThread");
                mProcessor.start();
            }
        }
    }
    
    private class QueueWorker implements Runnable {
        @Override
        public void run() {
            try {
                for (;;) {
                    SyncCallback pc = null;
                    // take blocks while the queue is empty, so the worker waits idle between
                    // requests instead of ending.
                    pc = mQueue.take();
                    process(pc);
                    
                    // Thread.interrupted both tests and clears the flag. An interrupt during a
                    // pass therefore ends the loop only after that pass has called its callback;
                    // an interrupt while waiting in take throws directly.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            } catch (InterruptedException e) {
                CLog.i(TAG, "SyncThread interrupted");
                // if we were interrupted, let this thread terminate
            }
        }
    }

    private void process(SyncCallback callback) {
        boolean successful = true;
        boolean authenticated = mConfig.isAuthenticated();

        if (authenticated) {
            ServiceUtils.backstopServiceWakeup(TAG, mContext);
        }

        boolean allOk = true;

        // fetch the profile
        if (authenticated) {
            // A failed profile fetch still lets the remaining steps run; it only affects the final
            // success flag.
            allOk = run(new ProfileSyncTask(mContext));
        }

        boolean allVehicleThings = true;
        if (mConfig.getActiveDriveDetector() == DriveDetectorType.TAG) {
            // fetch vehicles
            if (authenticated) {
                // &= keeps the flag false after any failure, while the later tasks still run.
                allVehicleThings &= run(new VehicleSyncTask(mContext));
            }

            if (authenticated) {
                allVehicleThings &= run(new VehicleTagSyncTask(mContext));
            }
        }
        // send device settings info to the backend
        if (authenticated) {
            // Device settings are folded into the same flag as the vehicle tasks, even when the
            // tag detector is not active.
            allVehicleThings &= run(new DeviceSettingsSyncTask(mContext,getDeviceSettingsRequest(mContext)));
        }
        // For example, if the profile succeeds but VehicleSyncTask returns false, successful
        // becomes false and the callback receives needsReschedule true.
        successful &= (allVehicleThings && allOk);

        ConfigFetcher configFetcher = ConfigFetcher.get(mContext);
        // The config fetch result is not counted toward success.
        if (configFetcher.shouldRefresh()) {
            CLog.i(TAG, "fetching config");
            configFetcher.fetch();
        }

        // A latch of one blocks SyncThread until the log uploader reports back; the upload's own
        // success flag is ignored.
        final CountDownLatch latch = new CountDownLatch(1);
        UploadCallback clogCallback = new UploadCallback() {
            @Override
            public void onComplete(boolean success_ignored) {
                latch.countDown();
            }
        };
        LogUploader.getInstance(mContext).requestUpload(clogCallback);

        try {
            // If interrupted while waiting, the pass logs the error and continues to the tick
            // upload without waiting further.
            latch.await();
        }
        catch (InterruptedException ie) {
            CLog.e(TAG, "process - clogs", ie);
        }

        // Ticks are uploaded when a network is available, or when old tick files exist even
        // without one.
        if (ConnectionManager.get(mContext).isNetworkAvailable() ||
                TickUploader.get(mContext).hasOldTickFiles()) {
            final CountDownLatch tickLatch = new CountDownLatch(1);

            TickUploadCallback callback2 = new TickUploadCallback() {
                @Override
                public void finished(boolean success_ignored) {
                    tickLatch.countDown();
                }
            };
            TickUploader.get(mContext).sync(callback2);

            try {
                tickLatch.await();
            }
            catch (InterruptedException ie) {
                CLog.e(TAG, "process - ticks", ie);
            }
        }

        // The flag is inverted: any counted failure asks for a reschedule.
        callback.finished(!successful);
    }

    /**
     * Turns a task's outcome into pass success. SUCCESS is true. A 4xx code is logged and also
     * treated as true, so a rejected request is not retried; for example, 404 returns true.
     * Anything else, such as 500, returns false.
     */
    private boolean run(AppServerTask task) {
        NetworkResultStatus status = task.makeRequest();
        if (status == NetworkResultStatus.SUCCESS) {
            return true;
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w(TAG, task.getTag() + " post rejected code=" + task.getCode());
            return true;
        }
        return false;
    }

    /**
     * Gathers the payload from shared preferences, the trip database, the location system and the
     * SDK state.
     */
    DeviceSettingsRequest getDeviceSettingsRequest(Context context) {
        SharedPreferences prefs= Sp.get(context);
        DriveDb driveDb = DriveDb.get(context);

        // The push token is null when none is stored, and each push preference defaults to true.
        String pushToken = prefs.getString("push_token_local",null);
        boolean sendPushNewResults = prefs.getBoolean("pref_push_new_results",true);
        boolean sendPushFriendRequests = prefs.getBoolean("pref_push_friend_requests",true);
        boolean sendPushFriendMessages = prefs.getBoolean("pref_push_friend_messages",true);
        boolean sendPushNewBadge = prefs.getBoolean("pref_push_new_badge",true);

        boolean hasGyroscope = prefs.getBoolean("pref_has_gyroscope",DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);

        int pendingUploadsCount = 0;
        {
            // Only pending trips in state WAITING_FOR_UPLOAD are counted.
            for(TripSummary ts: driveDb.getPendingDriveSummaries()) {
                if(ts.tripState == TripState.WAITING_FOR_UPLOAD) {
                    pendingUploadsCount++;
                }
            }
        }

        LocationPermissionState locationPermissionState = LocationPermissionState.ALWAYS;
        {
            // Do we have location permission and are the location providers enabled?

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Both coarse and fine location permission must be granted for permsOK to be true.
            boolean permsOK = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED);

            if(lm == null) {
                locationPermissionState = LocationPermissionState.SYSTEM_DISABLED;
            }
            else {
                boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Both GPS and network providers must be on. Otherwise the state is
                // SYSTEM_DISABLED whatever the permissions are; with both on, the state is ALWAYS
                // if permitted and PERMISSION_DENIED if not.
                boolean locationOK = gps && net;
                if(locationOK) {
                    locationPermissionState = permsOK ? LocationPermissionState.ALWAYS : LocationPermissionState.PERMISSION_DENIED;
                }
                else {
                    locationPermissionState = LocationPermissionState.SYSTEM_DISABLED;
                }
            }
        }

        DeviceTuple t = new DeviceTuple();

        SdkConfigTuple sdkConfigTuple = new SdkConfigTuple(context);

        // The arguments are passed by position, so their order must match the
        // DeviceSettingsRequest constructor exactly.
        return new DeviceSettingsRequest(
                pushToken,
                sendPushNewResults,
                sendPushFriendRequests,
                sendPushFriendMessages,
                sendPushNewBadge,
                AppConfiguration.getConfiguration(context).isUploadOnWifiOnly(),
                hasGyroscope,
                context.getPackageName(),
                pendingUploadsCount,
                LogUploader.getInstance(context).getPendingFileCount(),
                t,
                BgTripUtils.getNonStartReasons(context),
                locationPermissionState,
                sdkConfigTuple
        );
    }
}
