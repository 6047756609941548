/*
 * Developer controls for launching and stopping the recording service and for simulating manual,
 * automatic or tag trips. Trip operations first call checkState, which throws unless the developer
 * test-trip preference is on and the service is running. They then check the detector type,
 * detection state and trip progress, and show a toast and return when one of these does not fit.
 * Trips start and stop through a START_STOP_CHANGE local broadcast carrying a StartStopTuple; tag
 * trips also carry a mock tag address and trip number. Nothing here waits for the service to
 * confirm.
 */
package com.talvario.drivewell.datamodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtRuntimeException;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;

/**
 * Allows turning on/off the service as well as starting/stopping mock trips.
 */
public class MockTripManager {

    private static final String TAG = "MockTripManager";

    private static MockTripManager sMockTripManager = null;

    /**
     * Lazily created on first call; the first caller's context configures it.
     */
    public static synchronized MockTripManager get(Context context) {
        if (sMockTripManager == null) {
            sMockTripManager = new MockTripManager(context);
        }
        return sMockTripManager;
    }

    private final AppConfiguration mConfig;
    private final Context mContext;

    private MockTripManager(Context context) {
        mConfig = AppConfiguration.getConfiguration(context);
        mContext = context.getApplicationContext();
    }

    /**
     * Skips checkState, so the developer preference is not needed to launch the service. If the
     * service is already running, it only shows a toast.
     */
    public synchronized void startService() {
        if (CmtService.isRunning()) {
            CmtService.toast(mContext, "Service is already running", false);
            return;
        }

        CLog.i(TAG, "startService");

        Intent serviceIntent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");
        serviceIntent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        AutoStartReceiver.launch(mContext, serviceIntent);
    }

    /**
     * A trip in progress only triggers a warning toast; the stop broadcast is still sent.
     */
    public synchronized void stopService() {
        if (!CmtService.isRunning()) {
            CmtService.toast(mContext, "Service is not running", false);
            return;
        }

        if (TelematicsManager.isInDrive()) {
            CmtService.toast(mContext, "Warning: stopping Service while recording a trip", false);
        }

        CLog.i(TAG, "stopService");

        Intent stopIntent = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
        stopIntent.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 1);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(stopIntent);
    }

    /**
     * checkState may throw CmtRuntimeException. analyticsTag is passed through to the canned start
     * tuple.
     */
    public synchronized void startDriveManually(String analyticsTag) {
        checkState();

        CLog.i(TAG, "startDriveManually " + analyticsTag);

        startMockDrive(DriveStartStopMethod.MANUAL, analyticsTag);
    }

    public synchronized void stopDriveManually() {
        checkState();

        CLog.i(TAG, "stopDriveManually");

        stopMockDrive(DriveStartStopMethod.MANUAL);
    }

    /**
     * DriveStartStopMethod must be MANUAL, AUTOMATIC, or TAG.
     */
    public synchronized void startMockDrive(DriveStartStopMethod method) {
        // checkState runs here because the private overload does not call it.
        checkState();

        CLog.i(TAG, "startMockDrive " + method);

        startMockDrive(method, null);
    }

    /**
     * The method is validated first, so null or any other value throws. The detector branches are
     * checked in order: EXTERNAL_ONLY with AUTOMATIC hits the first branch and shows the
     * manual-only toast, not the phone-only one. PHONE_ONLY with TAG reaches the third branch.
     */
    private void startMockDrive(DriveStartStopMethod method, String analyticsTag) {

        // check that the trip detector state is valid for what kind of trip we want to record

        if (method != DriveStartStopMethod.MANUAL && method != DriveStartStopMethod.AUTOMATIC && method != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
        }

        DriveDetectorType driveDetector = mConfig.getActiveDriveDetector();
        if (driveDetector == DriveDetectorType.EXTERNAL_ONLY && method != DriveStartStopMethod.MANUAL) {
            CmtService.toast(mContext, "Manual-only trip detector can only record manual trips", false);
            return;
        } else if (method == DriveStartStopMethod.AUTOMATIC && driveDetector != DriveDetectorType.PHONE_ONLY) {
            CmtService.toast(mContext, "Phone-only trip detector not enabled", false);
            return;
        } else if (method == DriveStartStopMethod.TAG && driveDetector != DriveDetectorType.TAG) {
            CmtService.toast(mContext, "Tag trip detector not enabled", false);
            return;
        }

        if (!mConfig.isDriveDetectionActive()) {
            CmtService.toast(mContext, "Drive detection is not active", false);
            return;
        }

        // An active trip refuses the start; unlike ExternalTripManager, nothing stops the current
        // trip first.
        if (TelematicsManager.isInDrive()) {
            CmtService.toast(mContext, "Trip already in process", false);
            return;
        }

        // now start the trip...

        if (method == DriveStartStopMethod.TAG) {
            // TAG goes through the tag broadcast with HIGH. AUTOMATIC uses an automatic start with
            // reason TEST, and MANUAL uses a canned start carrying analyticsTag.
            mockTagBroadcastStartStopDrive(RecordingLevel.HIGH);
        } else {
            broadcastStartStopDrive(method == DriveStartStopMethod.AUTOMATIC ?
                    StartStopTuple.getAutomaticStart(PhoneOnlyStartReason.TEST) :
                    StartStopTuple.getCannedStart(method, analyticsTag));
        }
    }

    private void broadcastStopDrive(DriveStartStopMethod method) {
        broadcastStartStopDrive(StartStopTuple.getStop(method));
    }

    private void broadcastStartStopDrive(StartStopTuple tuple) {
        Intent changedIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        changedIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(changedIntent);
    }

    /**
     * HIGH builds a tag start, and any other level builds a tag stop.
     */
    private void mockTagBroadcastStartStopDrive(RecordingLevel mode) {
        StartStopTuple tagTuple = mode == RecordingLevel.HIGH
                ? StartStopTuple.getStart(DriveStartStopMethod.TAG)
                : StartStopTuple.getStop(DriveStartStopMethod.TAG);

        Intent changedIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        changedIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", tagTuple);
        // Fixed mock values identify the tag and trip number for the simulated tag trip.
        changedIntent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS", "mock-tag-1234");
        changedIntent.putExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", 1);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(changedIntent);
    }

    /**
     * DriveStartStopMethod must be MANUAL, AUTOMATIC, or TAG.
     */
    public void stopMockDrive(DriveStartStopMethod method) {
        checkState();

        if (method != DriveStartStopMethod.MANUAL && method != DriveStartStopMethod.AUTOMATIC && method != DriveStartStopMethod.TAG) {
            throw new CmtRuntimeException("Mock drive must be MANUAL, AUTOMATIC, or TAG.");
        }

        if (!TelematicsManager.isInDrive()) {
            CmtService.toast(mContext, "No trip is in process", false);
            return;
        }

        CLog.i(TAG, "stopMockDrive " + method);

        if (method == DriveStartStopMethod.TAG) {
            mockTagBroadcastStartStopDrive(RecordingLevel.LOW);
        } else {
            broadcastStopDrive(method);
        }
    }

    /**
     * Both failures throw CmtRuntimeException, an unchecked exception, so the public trip methods
     * need not declare it. The preference is checked first, so when the preference is off and the
     * service is stopped, the preference message is the one thrown.
     */
    private void checkState() {
        boolean enableTestTripStarts = AppConfiguration.getBooleanPreference(Sp.get(),
                "allow_developers_to_start_trips_for_testing",
                AppConfiguration.PREF_ALLOW_DEVELOPERS_TO_START_TRIPS_FOR_TESTING_DEFAULT);
        if (!enableTestTripStarts) {
            throw new CmtRuntimeException("Developer setting to allow mock trips must be enabled");
        }

        if (!CmtService.isRunning()) {
            throw new CmtRuntimeException("Service must be running before mock trips can be started or stopped");
        }
    }

}
