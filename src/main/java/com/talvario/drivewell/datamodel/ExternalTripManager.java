/*
 * Runs external trip start and stop requests one at a time. Callers put requests on a static
 * blocking queue, and a single background thread, started when the singleton is built, takes each
 * request in order. The thread drives the recording service through local broadcasts and blocks on
 * a latch until a recording-state or service-running broadcast arrives, or until 30 seconds pass.
 * Queued requests report their outcome through the request's callback, which is invoked on that
 * processor thread. Trip notes take a separate path: they are parsed with Gson and pushed to the
 * filter engine as JSON list entries.
 */
package com.talvario.drivewell.datamodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.types.ExternalTripCallback;
import com.talvario.drivewell.datamodel.types.InvalidDriveIdException;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.RecordingDrive;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Allows start/stop external trips.
 */
public class ExternalTripManager {

    private static final String TAG = "ExternalTripManager";

    /**
     * Guarded by the synchronized get, so two callers racing on first use cannot build two
     * instances.
     */
    private static ExternalTripManager sExternalTripManager = null;

    /**
     * The first caller's context configures the singleton, and later contexts are ignored. Because
     * the constructor runs only here and only while the field is null, at most one processor
     * thread is ever started.
     */
    public static synchronized ExternalTripManager get(Context context) {
        if (sExternalTripManager == null) {
            sExternalTripManager = new ExternalTripManager(context);
        }
        return sExternalTripManager;
    }

    private final AppConfiguration mConfig;
    private final Context mContext;
    private final LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Created with no capacity bound (Integer.MAX_VALUE), so add in startTrip and stopTrip returns
     * at once and never waits for the processor.
     */
    private static final LinkedBlockingQueue<TripRequest> mQueue = new LinkedBlockingQueue<>();

    private ExternalTripManager(Context context) {
        mConfig = AppConfiguration.getConfiguration(context);
        // Keeps the application context, which lives as long as the process, rather than the
        // context that was passed in.
        mContext = context.getApplicationContext();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // This thread is the only consumer of mQueue, so requests never overlap, even though each
        // one can block for up to 30 seconds or more.
        new Thread(new TripQueueProcessor(), "ExternalTripProcessor").start();
    }

    /**
     * A null driveId skips validation and reaches the start tuple as null. A non-null ID must pass
     * both checks, and if both fail the invalid-ID message wins because it overwrites the first.
     * These checks run on the caller's thread, so the exception is thrown before anything is
     * queued.
     */
    public synchronized void startTrip(String driveId, @NonNull ExternalTripCallback callback) throws InvalidDriveIdException {

        CLog.i(TAG, "startTrip starting RecordingDrive");

        if (driveId != null) {
            String error = null;
            if (!mConfig.isCustomDriveIdEnabled()) {
                error = "Custom drive ID not enabled";
            }
            if (!RecordingDrive.isValidDriveId(driveId)) {
                error = "Passed invalid driveId " + driveId;
            }
            if (error != null) {
                CLog.w(TAG, error);
                throw new InvalidDriveIdException(error);
            }
        }

        mQueue.add(new TripRequest(true, driveId, callback));
    }

    /**
     * Always queues the request; the drive detector check happens later, on the processor thread.
     */
    public synchronized void stopTrip(@NonNull ExternalTripCallback callback) {

        CLog.i(TAG, "stopTrip");

        mQueue.add(new TripRequest(false, null, callback));
    }

    public void writeTripNoteSingle(@NonNull String json) {
        writeJson("external_note_single", json);
    }

    public void writeTripNoteMany(@NonNull String json) {
        writeJson("external_note_many", json);
    }

    /**
     * Gson parses the input only so that an empty object can be flagged. Malformed JSON makes
     * fromJson throw JsonSyntaxException before anything is pushed to the engine.
     */
    private void writeJson(@NonNull String type, @NonNull String json) {
        FilterEngineIF filterEngine = FilterEngineHolder.getEngine();

        /*
         * Check to see if this thing is actually JSON per the GSON parser
         */
        Gson gson = new Gson();
        Object obj = gson.fromJson(json, Object.class);
        // Only an empty object such as {} triggers the warning; an empty array [] parses to a List
        // and passes silently, and the note is pushed in both cases.
        if(obj instanceof Map && ((Map<?, ?>) obj).isEmpty())
            CLog.w(TAG, "writeJson: equals empty object");

        // Built before the engine check so that every branch logs the same summary.
        String summary = "[k=" + type + " v=" + StringUtils.getShortenedString(json, 4) + "]";

        if(filterEngine != null) {
            filterEngine.pushJSONListEntry(type, json);
            // Compares characters, not encoded bytes. A 1,000,001-char note logs a warning but has
            // already been pushed; only the log level changes.
            if(json.length() > 1000 * 1000) {
                CLog.w(TAG, "writeJson: " + summary + " Large note being written bytes=" + json.length());
            } else {
                CLog.i(TAG, "writeJson: " + summary);
            }
        } else {
            // With no engine, the note is dropped after this log line.
            CLog.w(TAG, "writeJson: FE unavailable " + summary);
        }
    }

    /**
     * A request with start=false always carries a null driveId. logTag embeds the callback's id so
     * that the log lines of one request can be grouped together.
     */
    private class TripRequest {
        final boolean start;
        final String driveId;
        final ExternalTripCallback callback;
        final String logTag;

        TripRequest(boolean start, String driveId, @NonNull ExternalTripCallback callback) {
            this.start = start;
            this.driveId = driveId;
            this.callback = callback;
            logTag = "ExtTrip-" + callback.id;
        }
    }

    private class TripQueueProcessor implements Runnable {
        @Override
        public void run() {
            try {
                //noinspection InfiniteLoopStatement
                while (true) {
                    // take blocks until a request arrives. Requests run in FIFO order, so a stop
                    // queued behind a slow start waits until that start has finished.
                    TripRequest tripRequest = mQueue.take();
                    process(tripRequest);
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "ExternalTripProcessor interrupted");
            }
        }
    }

    /**
     * Logs under the request's tag, then notifies the caller on the processor thread.
     */
    private void onError(@NonNull TripRequest tripRequest, @NonNull String message) {
        CLog.e(tripRequest.logTag, message);

        tripRequest.callback.onError(message);
    }

    private void process(@NonNull TripRequest tripRequest) {
        CLog.i(tripRequest.logTag, "process");

        // Applies to both starts and stops, so a stop under any other detector type fails here
        // with onError.
        if (mConfig.getActiveDriveDetector() != DriveDetectorType.EXTERNAL_ONLY) {
            onError(tripRequest, "ExternalTripManager requires EXTERNAL_ONLY drive detector");
            return;
        }

        if (tripRequest.start) {

            // Only a start needs detection to be active; a stop skips this check.
            if (!mConfig.isDriveDetectionActive()) {
                onError(tripRequest, "Drive detection is not active");
                return;
            }

            // start a trip:
            boolean isServiceRunning = CmtService.isRunning();
            boolean isInDrive = CmtService.isInDrive();

            CLog.i(tripRequest.logTag, "process, startTrip isServiceRunning=" + isServiceRunning + " isInDrive=" + isInDrive);

            // Routing: if the service is running and a trip is in progress, the current trip is
            // stopped and then a new one started. If the service is not running, it is launched
            // and then the trip started, and isInDrive is not consulted. If the service is running
            // with no trip, the start is sent directly.
            if (isServiceRunning && isInDrive) {
                stopTripThenStartTrip(tripRequest);
            } else if (!isServiceRunning) {
                startServiceThenStartTrip(tripRequest);
            } else {
                startTripInternal(tripRequest);
            }
        } else {
            // stop a trip:
            stopTripInternal(tripRequest);
        }
    }

    /**
     * The receiver is registered before the stop is broadcast so the state change cannot be
     * missed. The await result is not checked, so the new start follows either confirmation or a
     * 30-second timeout.
     */
    private void stopTripThenStartTrip(@NonNull final TripRequest tripRequest) {

        CLog.i(tripRequest.logTag, "stopTripThenStartTrip");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery makes the receiver fire only once.
                mLocalBroadcastManager.unregisterReceiver(this);

                RecordingLevel state = intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                // LOW means recording stopped. Any other level is logged as an error, but it still
                // releases the latch.
                if (state == RecordingLevel.LOW) {
                    CLog.i(tripRequest.logTag, "stopTripThenStartTrip: trip stopped");
                } else {
                    CLog.e(tripRequest.logTag, "stopTripThenStartTrip: unexpectedly received trip started");
                }
                latch.countDown();
            }
        };
        mLocalBroadcastManager.registerReceiver(receiver, intentFilter);

        StartStopTuple stopTuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent stopIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        stopIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", stopTuple);
        mLocalBroadcastManager.sendBroadcast(stopIntent);

        try {
            // Returns early when countDown runs; otherwise it returns after 30 seconds.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripRequest.logTag, "stopTripThenStartTrip", e);
        }

        startTripInternal(tripRequest);
    }

    /**
     * Waits for the service to announce it is running. It then proceeds to the start broadcast
     * whether or not that announcement came within 30 seconds.
     */
    private void startServiceThenStartTrip(@NonNull final TripRequest tripRequest) {

        CLog.i(tripRequest.logTag, "startServiceThenStartTrip");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        BroadcastReceiver startReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.i(TAG, "startServiceThenStartTrip: service started");

                mLocalBroadcastManager.unregisterReceiver(this);
                latch.countDown();
            }
        };
        mLocalBroadcastManager.registerReceiver(startReceiver, intentFilter);

        Intent serviceIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        serviceIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        // This launch intent matches the one MockTripManager.startService sends.
        AutoStartReceiver.launch(mContext, serviceIntent);

        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripRequest.logTag, "startServiceThenStartTrip", e);
        }
        // Removes the receiver even after a timeout; if onReceive already removed it,
        // LocalBroadcastManager treats this second call as a no-op.
        mLocalBroadcastManager.unregisterReceiver(startReceiver);

        startTripInternal(tripRequest);
    }

    /**
     * Any RECORDING_STATE_CHANGE counts as confirmation, and its level is not inspected. A timeout
     * or interruption leaves received false, and the request fails through onError.
     */
    private void startTripInternal(@NonNull final TripRequest tripRequest) {

        CLog.i(tripRequest.logTag, "startTripInternal");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLocalBroadcastManager.unregisterReceiver(this);
                latch.countDown();
            }
        };
        mLocalBroadcastManager.registerReceiver(receiver, intentFilter);

        // driveId may be null when startTrip was called without one.
        StartStopTuple startTuple = StartStopTuple.getExternalTripStart(tripRequest.driveId);
        Intent i = new Intent("com.talvario.action.START_STOP_CHANGE");
        i.putExtra("com.talvario.extra.START_STOP_CHANGE", startTuple);
        mLocalBroadcastManager.sendBroadcast(i);

        boolean received = false;
        try {
            // await returns true only if countDown ran before the 30 seconds elapsed.
            received = latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripRequest.logTag, "startTripInternal", e);
        }
        // Cleans up the receiver when no broadcast arrived; if one did, this call is a no-op.
        mLocalBroadcastManager.unregisterReceiver(receiver);

        if (!received) {
            onError(tripRequest, "startTripInternal: trip start not confirmed");
            return;
        }

        CLog.i(TAG, "startTripInternal: trip started");

        // Reports success once a recording-state change was received.
        tripRequest.callback.onSuccess();
    }

    /**
     * Stopping when no trip is in progress counts as success. Otherwise a manual stop is broadcast
     * and the method waits up to 30 seconds for a recording-state change.
     */
    private void stopTripInternal(@NonNull final TripRequest tripRequest) {

        CLog.i(tripRequest.logTag, "stopTripInternal");

        // This check uses TelematicsManager, while process routes starts with
        // CmtService.isInDrive.
        if (!TelematicsManager.isInDrive()) {
            CLog.w(tripRequest.logTag, "No trip is in process");
            tripRequest.callback.onSuccess();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLocalBroadcastManager.unregisterReceiver(this);

                RecordingLevel state = intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                if (state == RecordingLevel.LOW) {
                    CLog.i(tripRequest.logTag, "stopTripInternal: trip stopped");
                } else {
                    CLog.e(tripRequest.logTag, "stopTripInternal: unexpectedly received trip started");
                }
                latch.countDown();
            }
        };
        mLocalBroadcastManager.registerReceiver(receiver, intentFilter);

        StartStopTuple stopTuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent stopIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        stopIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", stopTuple);
        mLocalBroadcastManager.sendBroadcast(stopIntent);

        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(tripRequest.logTag, "stopTripInternal", e);
        }

        // Success is reported whether the stop was confirmed, timed out or was interrupted. For
        // stops, only the detector check in process leads to onError.
        tripRequest.callback.onSuccess();
    }

}
