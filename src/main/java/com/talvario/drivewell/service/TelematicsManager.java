/*
 * Runs the core of the background driving service on its own looper thread. It takes in system and
 * in-app broadcasts, turns trip start and stop requests into recording-level changes, and reports
 * a computed ServiceState to the listener on the main thread. The host service calls onCreate,
 * onStartCommand, onTrimMemory and onDestroy; onCreate starts ServiceThread, whose
 * onLooperPrepared builds the collaborators, registers both receivers and starts the
 * self-rescheduling heartbeat and background-timeout messages. Intents from both receivers and
 * from onStartCommand are handled by onReceiveIntent on that thread. Whether a trip is running is
 * one static field, the start method, guarded by the class lock so any thread can query it.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Printer;

import com.talvario.FilterEngine.DuplicateListener;
import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.controller.CmtLocationManager;
import com.talvario.drivewell.service.detector.PhoneOnlyStopDetector;
import com.talvario.drivewell.service.distraction.DistractionJobService;
import com.talvario.drivewell.service.distraction.DistractionStateTracker;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.talvario.drivewell.service.panic.PanicButtonManager;
import com.talvario.drivewell.service.sensor.SensorMonitor;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tag.TagController;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UITuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.tuple.UserActivityTransitionType;
import com.talvario.drivewell.service.types.BtAutoEvent;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * initialize fills mConfig, mWakeLock and mNotificationManager before the service thread starts,
 * so onLooperPrepared and the handler can read them without further checks.
 */
final public class TelematicsManager {

    private static final String TAG = "TelematicsManager";
    /**
     * Used both as the Context for every collaborator and to call stopSelf, which lets the
     * background-timeout message end its own service.
     */
    private final CmtService mContext;
    private final CmtServiceListener mListener;
    private ServiceNotificationManager mNotificationManager;
    private AppConfiguration mConfig;
    private ServiceThread mServiceThread = null;
    /**
     * Created in initialize as a partial wake lock that is not reference counted, so repeated
     * acquire(timeout) calls do not stack and a single release in onDestroy frees it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Non-null exactly while a trip is recording, and then holds the method that started it; read
     * and written only through the static synchronized accessors at the end of the class.
     */
    private static DriveStartStopMethod _sStartStopMethod;

    private final static LoopDebugPrinter LoopDebug = new LoopDebugPrinter();

    /**
     * All three periods are in milliseconds: 60 s heartbeat, 30 s short background timeout, 10 s
     * in-trip check interval.
     */
    private final long HEARTBEAT_PERIOD = 60000;
    private final long SERVICE_SHUTDOWN_TIMEOUT_MS = 30000;
    private final long IN_TRIP_PING_PERIOD = 10000;
    /**
     * elapsedRealtime stamp used only to log how long the service ran when it is destroyed.
     */
    private long mOnCreateMillis = 0;
    /**
     * Updated on every accepted onStartCommand; the background timeout will not stop the service
     * within SERVICE_SHUTDOWN_TIMEOUT_MS of this stamp unless a UI setting changed.
     */
    private long mOnStartCommandMillis = 0;

    /**
     * Last memory percentage and trim level reported; -1 cannot match a real value, so the first
     * heartbeat and the first onTrimMemory always log.
     */
    private int mMemoryPctAvailable = -1;
    private int mTrimMemoryLevel = -1;

    /**
     * Installed as the service looper's message logger: the Looper prints a ">>>" line before
     * dispatching each message and a "<<<" line after, and the notes gathered in between are
     * dumped only when a dispatch is slow.
     */
    static class LoopDebugPrinter implements Printer {
        private final List<String> handlerInfo = new ArrayList<>();
        private String currentEvent;
        private long eventStartMillis;

        public void addHandlerInfo(String info) {
            // Records only on the looper thread renamed in onLooperPrepared, because handlerInfo
            // is an unsynchronized list that println clears on that thread; calls from any other
            // thread are dropped.
            if ("CmtServiceThread".equals(Thread.currentThread().getName())) {
                // Offset from the start of the current dispatch, e.g. a note added 250 ms in is
                // stored as "@250: info".
                long msec = SystemClock.uptimeMillis() - eventStartMillis;
                handlerInfo.add("@" + msec + ": " + info);
            }
        }

        @Override
        public void println(String line) {
            // A new dispatch begins, so notes from the previous message are discarded and the
            // clock restarts.
            if (line.startsWith(">>>")) {
                currentEvent = line;
                handlerInfo.clear();
                eventStartMillis = SystemClock.uptimeMillis();
            } else if (line.startsWith("<<<")) {
                long end = SystemClock.uptimeMillis();
                // A dispatch of 1500 ms passes the 1000 ms threshold and emits four warnings:
                // duration, both looper lines and the gathered notes; a 900 ms one logs nothing.
                if (end - eventStartMillis > 1000) {
                    CLog.w("DrivewellLooper", "Long running event: " + (end - eventStartMillis) + " ms");
                    CLog.w("DrivewellLooper", currentEvent);
                    CLog.w("DrivewellLooper", line);
                    CLog.w("DrivewellLooper", "Handler Info: " + handlerInfo);
                }
            } else {
                // Any line without the dispatch markers is logged as an error.
                CLog.e("DrivewellLooper", "Unexpected msg: " + line);
            }
        }
    }

    /**
     * Owns all per-service state; its fields are used on its own looper, except serviceState,
     * which getServiceState and setState guard with the TelematicsManager class lock.
     */
    private final class ServiceThread extends HandlerThread {
        private static final String TAG = "ServiceThread";

        private Handler handler;
        private DriveManager locationEngine;
        private ConnectionManager connectionManager;
        private PanicButtonManager panicController;
        private DistractionStateTracker distractionDetector;
        private PriorityNetworkThread sensorThread;
        private SensorMonitor locationPoller;
        private SensorMonitor imuPoller;

        /**
         * Set once in readPasscodeState at looper start; automatic starts are refused while it is
         * false.
         */
        private boolean passcoded = false;
        /**
         * Starts true, so the first heartbeat only reacts if the connection manager reports an
         * invalid country.
         */
        private boolean validCountry = true;
        /**
         * Set by a UI setting change so the next background-timeout check skips the startup grace
         * period; cleared whenever that check reschedules itself.
         */
        private boolean uiSettingChanged = false;

        /**
         * True only after both receivers are registered in onLooperPrepared, so onDestroy2
         * unregisters them at most once and never before registration.
         */
        private boolean serviceRegistered = false;

        /**
         * LocalBroadcastManager delivers on the main thread, so this receiver reposts each intent
         * to the service handler; onStartCommand reuses it to get the same hop onto the service
         * thread.
         */
        final BroadcastReceiver localReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveIntent(intent);
                    }
                });
            }
        };

        /**
         * Registered with the service handler as its scheduler, so onReceive already runs on the
         * service thread and can call onReceiveIntent directly.
         */
        final BroadcastReceiver contextReceiver = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                onReceiveIntent(intent);
            }
        };


        /**
         * Last state passed to setState; null until the first call, which lets the UI-setting and
         * schedule-change branches skip notifying before any state exists.
         */
        private ServiceState serviceState = null;

        private ServiceThread() {
            super("ServiceThread");
        }

        /**
         * The static trip flag is cleared before activateRecordingLevel because that method
         * derives HIGH or LOW from isInDrive; the detectors and the reported state are then
         * recomputed for the deregistered device.
         */
        private void deregisterDevice2() {
            CLog.i(TAG, "DeregisterDevice start");

            if (isInDrive()) {
                stopTrip();
                activateRecordingLevel(null);
                CLog.i(TAG, "Stopped drive");
            }
            LiveTracker.get(mContext).deregisterDevice(handler);
            reinitializeDrivingDetector();
            updateServiceState();
        }

        @NonNull
        protected final Handler getHandler() {
            // Lazily created on this thread's looper; HandlerThread.getLooper waits until the
            // looper is prepared, so callers on other threads get a handler bound to the service
            // thread.
            if (handler==null) {
                handler = new ServiceHandler(getLooper());
            }
            return handler;
        }

        /**
         * Runs on the new thread before its first message, and the order matters: the rename
         * precedes any LoopDebug use, the handler exists before DriveManager and
         * PanicButtonManager receive it, and receivers are registered only after every
         * collaborator they call is built.
         */
        @Override
        protected final void onLooperPrepared() {
            // This name must match the check in LoopDebugPrinter.addHandlerInfo or no notes are
            // recorded.
            Thread.currentThread().setName("CmtServiceThread");
            handler = getHandler();
            Looper.myLooper().setMessageLogging(LoopDebug);
            setUpNoop();
            readPasscodeState();
            connectionManager = ConnectionManager.get(mContext);
            locationEngine = new DriveManager(mContext, handler);
            reinitializeDrivingDetector();
            panicController = new PanicButtonManager(mContext, handler);
            distractionDetector = DistractionStateTracker.getInstance(mContext);
            // Both monitors are started on each in-trip heartbeat, reset when a trip starts and
            // checked for sensor failure when it stops.
            locationPoller = new SensorMonitor(mContext, 1);
            imuPoller = new SensorMonitor(mContext, 4);

            IntentFilter cmtFilter = new IntentFilter();
            cmtFilter.addAction(Intent.ACTION_SCREEN_ON);
            cmtFilter.addAction(Intent.ACTION_SCREEN_OFF);
            cmtFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            cmtFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            cmtFilter.addAction(Intent.ACTION_SHUTDOWN);
            cmtFilter.addAction(Intent.ACTION_USER_PRESENT);
            cmtFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);

            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
            localFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
            localFilter.addAction("action.ACTION_BATTERY_STATUS");
            localFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
            localFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
            localFilter.addAction("com.talvario.action.ACTION_START_PANIC");
            localFilter.addAction("com.talvario.action.ACTION_CANCEL_PANIC");
            localFilter.addAction("com.talvario.action.CURRENT_DRIVE_LABELED");
            localFilter.addAction("com.talvario.action.APP_FOREGROUND");
            localFilter.addAction("com.talvario.action.LOG_USER_ACTION");
            localFilter.addAction("com.talvario.action.SERVICE_DEREGISTER");
            localFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
            localFilter.addAction("com.talvario.action.START_STOP_CHANGE");
            localFilter.addAction("com.talvario.action.GPS_RECEIVED");
            localFilter.addAction("com.talvario.action.NETLOC_RECEIVED");
            localFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");
            localFilter.addAction("com.talvario.action.ACTION_LIVE_TRACKING_START");
            localFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");
            localFilter.addAction("com.talvario.action.ACTION_BT_AUTO");
            localFilter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");

            // The handler argument makes these system broadcasts arrive on the service thread.
            mContext.registerReceiver(contextReceiver, cmtFilter, null, handler);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(localReceiver, localFilter);

            TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.APP_LAUNCHED));

            // First heartbeat in 60 s; the heartbeat case reschedules itself, so this one send
            // keeps the chain going.
            handler.sendEmptyMessageDelayed(9001, HEARTBEAT_PERIOD); // start heartbeat

            // Started here and interrupted in onDestroy2.
            sensorThread = new PriorityNetworkThread(mContext, mConfig, panicController, connectionManager);
            sensorThread.start();

            StillnessDetector.setDeviceNotStill(mContext, null, "service");

            Syncher.get(mContext).sync(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, "syncher finished needsReschedule=" + needsReschedule);
                }
            });

            CLog.i(TAG, "onLooperPrepared app_version=" + mConfig.getAppVersion() + " sdk_version=" + mConfig.getSdkVersion() +
                " userid=" + mConfig.getUserID() +
                " deviceid=" + StringUtils.getShortenedString(mConfig.getDeviceID()) +
                " isPasscoded=" + passcoded + " standby=" + StandbyModeManager.get(mContext).isInStandby() +
                " still=" + StillnessDetector.get(mContext).isStill() + " " + (mConfig.isAuthenticated() ? "AUTH" : "NOAUTH"));

            // The first background-timeout check uses the long 60 s delay.
            scheduleBgTimeout(true);
            BgTripReceiver.poke(TAG, mContext);
            serviceRegistered = true;
            AnomalyChecker.get(mContext).checkNow("looper");
            // A recording or searching state may already have been set by handleStartIntent from
            // onStartCommand; it is kept instead of being recomputed before the start intent
            // itself is processed.
            ServiceState state = getServiceState();
            if (state != ServiceState.ACTIVE_RECORDING && state != ServiceState.ACTIVE_SEARCHING) {
                updateServiceState();
            }
            // ACTION_SERVICE_RUNNING is also in localFilter, so this thread receives its own
            // broadcast and starts the Bluetooth scan bootstrapper from onReceiveIntent.
            broadcastServiceRunning(true);
            ServiceUtils.updateAppForegroundedMillis(mContext);
        }

        final void broadcastServiceRunning(boolean isRunning) {
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", isRunning);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        /**
         * Dispatches the messages the thread posts to itself: heartbeat, the three panic-button
         * messages, background timeout, two live-tracking continuations and the in-trip check.
         */
        private class ServiceHandler extends Handler {
            private ServiceHandler(Looper looper) {
                super(looper);
            }


            @Override
            public void handleMessage(Message msg) {
                // The message summary becomes part of the notes dumped if this dispatch runs over
                // one second.
                LoopDebug.addHandlerInfo("handleMessage: " + msg);
                switch (msg.what) {
                    case 9001: // heartbeat
                        // null means the memory percentage is unchanged since the last report, so
                        // the heartbeat stays quiet.
                        String mem = getMemorySummary();
                        if (mem != null) {
                            CLog.i(TAG, "heartbeat " + mem);
                        }
                        // Removing before sending keeps exactly one heartbeat pending, even when a
                        // start or stop change already scheduled one.
                        handler.removeMessages(9001);
                        handler.sendEmptyMessageDelayed(9001, HEARTBEAT_PERIOD);

                        // check to see if we have crossed a region boundary
                        boolean isValid = connectionManager.isValidCountry();
                        // Acts only on a change: true to false stops any trip with
                        // INVALID_LOCATION and logs the event; false to true only logs.
                        if (validCountry != isValid) {
                            CLog.i(TAG, "isValidCountry " + isValid);
                            validCountry = isValid;
                            // stop any residual active driving
                            if (isInDrive()) {
                                CLog.i(TAG, "Stopping drive because we have left a valid country");
                                // stopDrive broadcasts a stop request, so the trip actually ends
                                // later when onReceiveIntent handles it on this thread.
                                stopDrive(DriveStartStopMethod.INVALID_LOCATION);
                            }

                            TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.VALID_COUNTRY, isValid));

                        }

                        // During a trip each beat extends location tracking by 120 s and the wake
                        // lock by 240 s, both longer than the 60 s period, so one late beat does
                        // not end them.
                        if (isInDrive()) {
                            CmtLocationManager.getInstance(mContext).continueTrip(120000L);
                            mWakeLock.acquire(HEARTBEAT_PERIOD*4);
                            TelemetryLogger.logWifiState(mContext, "heartbeat");
                            locationPoller.onStart();
                            imuPoller.onStart();
                            // Manually started trips are exempt from the phone-only in-drive stop
                            // checks.
                            if (getStartMethod() != DriveStartStopMethod.MANUAL) {
                                PhoneOnlyStopDetector.getInstance(mContext).performInDriveChecks();
                            }
                        }

                        break;
                    case 9005: // panic button ping
                        panicController.ping();
                        break;
                    case 9006: // panic button proximity off
                        panicController.unregisterProximity();
                        break;
                    case 9009: // delayed panic start
                        CLog.i(TAG, "Message: ServiceIntents.PANIC_BUTTON_START_DELAYED");
                        panicController.triggerPanic(null);
                        break;
                    case 9012: // background service limit timeout
                        // Each branch before the last keeps the service alive and falls through to
                        // a 30 s reschedule; e.g. 10 s after onStartCommand with no UI change hits
                        // "elapsed", while at 45 s with no trip, no foreground preference, no
                        // impact and no on-duty fleet user it reaches stopSelf.
                        long timeSinceStartup = SystemClock.elapsedRealtime()-mOnStartCommandMillis;
                        if (isInDrive()) {
                            CLog.di(TAG, "bgtimeout", "in drive");
                        } else if (mConfig.isRunningServiceInForegroundPreferred()) {
                            CLog.di(TAG, "bgtimeout", "isRunningServiceInForegroundPreferred");
                        } else if (timeSinceStartup < SERVICE_SHUTDOWN_TIMEOUT_MS && !uiSettingChanged) {
                            CLog.di(TAG, "bgtimeout", "elapsed");
                        } else if (ImpactManager.getInstance(mContext).isRecordingOrSending()) {
                            CLog.di(TAG, "bgtimeout", "impact");
                        } else if (mConfig.isFleetUser() && !FleetScheduleManager.get(mContext).isOffDuty()) {
                            CLog.di(TAG, "bgtimeout", "fleet");
                        } else {
                            CLog.i(TAG, "stopSelf: BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                            mContext.stopSelf();
                            // Skips the reschedule, so no further timeout checks are queued after
                            // stopSelf.
                            break;
                        }

                        // schedule another timeout
                        uiSettingChanged = false;
                        scheduleBgTimeout(false);
                        break;

                    case 9013: // push location continuation
                        // LiveTracker gets the handler and the message so it can post the next
                        // step of the sequence itself.
                        LiveTracker.get(mContext).continueHandlingPushLocationRequest(handler, msg);
                        break;
                    case 9014: // live tracking continuation
                        LiveTracker.get(mContext).continueAutoPostingLocation(handler, msg);
                        break;
                    case 9015: // in-trip check
                        // Distraction checks run every IN_TRIP_PING_PERIOD while a trip lasts;
                        // once isInDrive is false the chain ends because nothing reschedules it.
                        distractionDetector.checkAll();
                        if (isInDrive()) {
                            // reschedule
                            scheduleInTripCheck();
                        }
                        break;
                    default:
                        CLog.w(TAG, "received unhandled message");
                        break;
                }
            }

        }

        /**
         * Single dispatcher for every action in both filters; location, start/stop and
         * user-activity actions are ignored while the configuration is not authenticated.
         */
        private void onReceiveIntent(Intent intent) {
            String action = intent.getAction();
            LoopDebug.addHandlerInfo("onReceiveIntent: action=" + action);
            if (action == null) {
                CLog.e(TAG, "onReceiveIntent: null action");
                return;
            }
            if (action.equals("com.talvario.action.GPS_RECEIVED")) {
                if (!mConfig.isAuthenticated()) {
                    return;
                }

                // A GPS fix is wrapped once and fanned out to impact, drive engine and location
                // manager; the tag controller receives it only when TAG is the active detector,
                // and the phone-only stop detector always does.
                Location gpsLoc = intent.getParcelableExtra("com.talvario.extra.LOCATION_DATA");
                if (gpsLoc != null) {
                    com.talvario.drivewell.service.tuple.Location l =
                            new com.talvario.drivewell.service.tuple.Location(gpsLoc, LocationSource.GPS);
                    ImpactManager.getInstance(mContext).addLocation(l);
                    locationEngine.onLocation(l);
                    CmtLocationManager.getInstance(mContext).onLocation(l);
                    if (mConfig.getActiveDriveDetector()== DriveDetectorType.TAG) {
                        TagController.getInstance(mContext).onLocation(l);
                    }
                    PhoneOnlyStopDetector.getInstance(mContext).onLocation(l);
                }
            } else if (action.equals("com.talvario.action.NETLOC_RECEIVED")) {
                if (!mConfig.isAuthenticated()) {
                    return;
                }

                // Network fixes reach impact, drive engine, the location manager's network path
                // and the connection manager, but not the stop detector or tag controller.
                Location netLoc = intent.getParcelableExtra("com.talvario.extra.LOCATION_DATA");
                if (netLoc != null) {
                    com.talvario.drivewell.service.tuple.Location l =
                            new com.talvario.drivewell.service.tuple.Location(netLoc, LocationSource.NETLOC);
                    ImpactManager.getInstance(mContext).addLocation(l);
                    locationEngine.onLocation(l);
                    CmtLocationManager.getInstance(mContext).onNetworkLocation(l);
                    connectionManager.addNetLocation(l);
                }
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                // The shutdown event is serialized with Gson but stored only when phone telematics
                // logging is enabled.
                String ui = CmtService.getGson().toJson(new UITuple(UITuple.UIEvent.SHUTDOWN), new TypeToken<UITuple>(){}.getType());

                if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                    FilterEngineHolder.get(mContext).pushJSONListEntry("ui", ui);
                }

            } else if ((action.equals(Intent.ACTION_POWER_CONNECTED)) ||
                    (action.equals(Intent.ACTION_POWER_DISCONNECTED))) {
                BatteryMonitor.get(mContext).inTripBatteryCheck();

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                distractionDetector.checkUiState();
                panicController.checkScreenChange();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                distractionDetector.checkUiState();
                panicController.checkScreenChange();
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                distractionDetector.checkUiState();
                TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.USER_PRESENT));
            } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                CLog.w(TAG, "our package was just replaced new version=" + mConfig.getAppVersion());
            } else if (action.equals("com.talvario.action.CONFIGURATION_CHANGED")) {
                // A configuration change re-enables the matching detector first, which may also
                // request a forced stop, then reapplies the engine configuration and recomputes
                // the state.
                reinitializeDrivingDetector();
                connectionManager.readConfiguration();
                setUpNoop();
                FilterEngineHolder.applyConfiguration(mContext);
                BgTripReceiver.bootstrap(TAG, mContext);
                AnomalyChecker.get(mContext).checkNow("config_change");
                updateServiceState();
            } else if (action.equals("com.talvario.action.ACTION_UI_SETTING_CHANGED")) {
                panicController.reloadSettings();
                // Replays the current state so the listener can refresh its display; before the
                // first setState there is nothing to replay, so only a warning is logged.
                if (serviceState != null) {
                    mListener.onStateChanged(serviceState);
                } else {
                    CLog.w(TAG, "ServiceListener=" + mListener +
                            " ListenerState=" + serviceState);
                }
                // Unless the user prefers a foreground service, the timeout check runs at once,
                // and the flag lets it bypass the grace period, so the service can stop right
                // after the setting change.
                uiSettingChanged = true;
                if (!mConfig.isUserPreferenceServiceForeground()) {
                    handler.removeMessages(9012);
                    handler.sendEmptyMessage(9012);
                }
            } else if (action.equals("com.talvario.action.ACTION_START_PANIC")) {
                CLog.i(TAG, "Starting panic via user request");
                panicController.triggerPanic(PanicAlert.UserAction.confirm);
            } else if (action.equals("com.talvario.action.ACTION_CANCEL_PANIC")) {
                CLog.i(TAG, "Canceling panic via user request");
                panicController.cancelPanic();
                mNotificationManager.hide(ServiceNotificationType.PANIC_BUTTON);
            } else if (action.equals("com.talvario.action.START_STOP_CHANGE")) {
                if (!mConfig.isAuthenticated()) {
                    CLog.w(TAG, "startStop: NOAUTH");
                    return;
                }
                // The tuple carries requested level, method and trigger; the tag extras are read
                // only when a tag MAC address is present, otherwise they stay at null and -1.
                StartStopTuple tuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                String macaddress = null;
                int tripSession = -1;
                int connectionCount = -1;
                String tagStatusJson = null;

                if (intent.hasExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS")) {
                    macaddress = intent.getStringExtra("com.talvario.extra.START_STOP_CHANGE_TAG_MAC_ADDRESS");
                    tripSession = intent.getIntExtra("com.talvario.extra.START_STOP_CHANGE_TAG_TRIP_NUMBER", -1);
                    connectionCount = intent.getIntExtra("com.talvario.extra.START_STOP_CHANGE_TAG_CONNECTION_COUNT", -1);
                    tagStatusJson = intent.getStringExtra("com.talvario.extra.START_STOP_CHANGE_TAG_STATUS_STRING");
                }
                RecordingLevel requestedRecordingLevel = tuple.level;

                // A non-manual start is vetoed if BgTripUtils reports any non-start reason; the
                // request is dropped with a toast and no state changes.
                if (requestedRecordingLevel == RecordingLevel.HIGH) {
                    if (tuple.method != DriveStartStopMethod.MANUAL) { // exclude manual drive from checks
                        List<NonStartReasons> startVetoReasons = BgTripUtils.getNonStartReasons(mContext);
                        if (!startVetoReasons.isEmpty()) {
                            CmtService.toast(mContext, "start trip rejected: " + StringUtils.getString(startVetoReasons), false);
                            return;
                        }
                    }
                }
                // TAG starts count as automatic here, so a tag stop is also refused during a
                // manually started trip.
                boolean isAutomatic = tuple.method == DriveStartStopMethod.AUTOMATIC || tuple.method == DriveStartStopMethod.TAG;


                // An automatic or tag stop cannot end a manually started trip; manual, forced or
                // invalid-location stops still can.
                if (requestedRecordingLevel == RecordingLevel.LOW &&
                        isAutomatic &&
                        getStartMethod() == DriveStartStopMethod.MANUAL) {
                    CLog.i(TAG, "last start was manual so not stopping");
                    return;
                }

                // A change happens only when the request differs from the current flag: HIGH while
                // idle or LOW while driving; a second HIGH during a trip skips straight to the
                // live-tracking block below.
                boolean isStartStopChange = (requestedRecordingLevel == RecordingLevel.HIGH) != (isInDrive());
                if (isStartStopChange) {

                    // Only AUTOMATIC starts, not TAG or manual ones, are checked for battery level
                    // and passcode before starting.
                    if (requestedRecordingLevel == RecordingLevel.HIGH && tuple.method == DriveStartStopMethod.AUTOMATIC) {
                        // sanity check before restarting
                        BatteryTuple bt = BatteryMonitor.get(mContext).read();
                        if (!BatteryMonitor.get(mContext).isBatteryOkToRecordDrive(false)) {
                            if (bt != null) {
                                TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.LOW_BATTERY, "" + bt.level));
                            }
                            CLog.i(TAG, "aborting auto-drive start because low battery " + bt);
                            return;
                        } else {
                            CLog.i(TAG, "auto-drive start battery OK " + bt + " standby=" + StandbyModeManager.get(mContext).isInStandby());
                            if (!passcoded) {
                                CLog.i(TAG, "aborting auto-drive start because not passcoded");
                                return;
                            }
                        }
                    }
                    AnomalyChecker.get(mContext).clearState();
                    // The static flag must be updated before activateRecordingLevel, which derives
                    // HIGH or LOW from isInDrive rather than from the tuple.
                    if (requestedRecordingLevel == RecordingLevel.HIGH) {
                        startTrip(tuple.method);
                    } else {
                        stopTrip();
                    }
                    activateRecordingLevel(tuple.method);

                    // The drive engine returns the drive id, stored on the tuple so the toast and
                    // logStartStop carry it.
                    tuple.driveId = locationEngine.setRecordingLevel(tuple, macaddress, tripSession, connectionCount);

                    String method = "Stopping ";
                    if (requestedRecordingLevel == RecordingLevel.HIGH) {
                        method = "Starting ";
                    }
                    CmtService.toast(mContext, method + tuple.method + " trip!"
                            + " driveid=" + StringUtils.getShortenedString(tuple.driveId)
                            + (tuple.cannedTripIdentifier != null ? " can=" + tuple.cannedTripIdentifier + " " : "")
                            + (tuple.trigger != null ? " " + tuple.trigger : ""), false);

                    // Recomputed after the flag changed, so a start normally reports
                    // ACTIVE_RECORDING and a stop one of the idle, searching or suspended states.
                    updateServiceState();


                    // Built for both directions: a start broadcasts it locally, a stop hands it to
                    // TickUploader.endTrip.
                    Intent startStopIntent = new Intent("com.talvario.action.RECORDING_STATE_CHANGE");
                    startStopIntent.putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) requestedRecordingLevel);
                    if (macaddress != null) {
                        startStopIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS", macaddress);
                        startStopIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER", tripSession);
                    }

                    TelemetryLogger.logStartStop(mContext, tuple);

                    if (tuple.method == DriveStartStopMethod.TAG &&
                            tuple.level == RecordingLevel.HIGH) {
                        // A tag start is expected to carry a status string; when present it is
                        // pushed into the filter engine as tag_status.
                        if (tagStatusJson == null) {
                            CLog.e(TAG, "OOOPS! No tag status string was set in the intent!");
                        } else {
                            FilterEngineHolder.get(mContext).pushJSON("tag_status", tagStatusJson);
                            CLog.i(TAG, "Tag Status JSON: " + tagStatusJson);
                        }
                    }

                    // The distraction tracker is reset for the new direction; a start then
                    // establishes a fresh battery baseline and begins the in-trip check chain.
                    distractionDetector.resetState(requestedRecordingLevel == RecordingLevel.HIGH);
                    if (requestedRecordingLevel == RecordingLevel.HIGH) {
                        TelemetryLogger.clearLastBattery();
                        BatteryMonitor.get(mContext).inTripBatteryCheck();
                        distractionDetector.checkAll();
                        if (JailbreakDetector.isDeviceJailbroken()) {
                            TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.DEVICE_IS_JAILBROKEN);
                        }
                        scheduleInTripCheck();
                        locationPoller.reset();
                        imuPoller.reset();
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(startStopIntent);
                    } else {
                        // A stop ends the trip upload, announces the trip list change, and
                        // shortens the background timeout to 30 s so an idle service can stop
                        // soon.
                        TickUploader.get(mContext).endTrip(tuple, startStopIntent);
                        Intent tripListIntent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(tripListIntent);
                        scheduleBgTimeout(false);
                        locationPoller.checkSensorFailure();
                        imuPoller.checkSensorFailure();
                    }
                    // After any change the next heartbeat comes in 30 s instead of 60 s.
                    handler.removeMessages(9001);
                    handler.sendEmptyMessageDelayed(9001, 30000L); // kick off next heartbeat
                    DistractionJobService.scheduleJob(mContext);

                    // notify listeners
                    intent.setClass(mContext, BgTripReceiver.class);
                    mContext.sendBroadcast(intent);
                }
                // Runs whether or not a change happened, so each HIGH request during a trip
                // restarts live tracking; continuous posting wins, otherwise one post is made when
                // enabled for the tuple's method.
                if (isInDrive()) {
                    if (mConfig.areAutomaticLocationUpdatesEnabled()) {
                        LiveTracker.get(mContext)
                                .startAutomaticallyPostingLocation(handler, mConfig.getAutomaticLocationPostDelayPeriod() / 1000L, macaddress);
                    } else if ((tuple.method == DriveStartStopMethod.AUTOMATIC && mConfig.isPhoneOnlyLiveTrackingEnabled()) ||
                            (tuple.method == DriveStartStopMethod.TAG && mConfig.isTagLiveTrackingEnabled())){
                        LiveTracker.get(mContext).onTripStartPostLocationOnce(handler, macaddress);
                    }
                }
            } else if (action.equals("com.talvario.action.CURRENT_DRIVE_LABELED")) {
                // These branches read getExtras without a null check, so senders are expected to
                // include the extra.
                String newLabel = intent.getExtras().getString(
                        "com.talvario.extra.CURRENT_DRIVE_LABEL");
                TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.USER_LABEL_WHILE_RECORDING, newLabel));
                CLog.i(TAG, "Current drive labelled=" + newLabel);

            } else if (action.equals("com.talvario.action.APP_FOREGROUND")) {
                boolean foreground = intent.getExtras().getBoolean(
                        "com.talvario.extra.APP_FOREGROUND");
                if (foreground) {
                    StillnessDetector.setDeviceNotStill(mContext, null, "app_fg");
                    BatteryMonitor.get(mContext).inTripBatteryCheck();
                }
            } else if (action.equals("com.talvario.action.LOG_USER_ACTION")) {
                String actionString = intent.getExtras().getString(
                        "com.talvario.extra.LOG_USER_ACTION");
                // check for valid string
                if (actionString != null && "QUOTE_REQUESTED".equals(actionString)) {
                    TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.QUOTE_REQUESTED));
                    CLog.i(TAG, "QUOTE_REQUESTED");
                } else {
                    CLog.w(TAG, "Log user action unknown=" + actionString);
                }
            } else if (action.equals("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED")) {
                if (serviceState != null) {
                    mListener.onStateChanged(serviceState);
                }
            } else if (action.equals("com.talvario.action.ACTION_NOTIFY_LISTENER")) {
                updateServiceState();
            } else if (action.equals("com.talvario.action.SERVICE_DEREGISTER")) {
                deregisterDevice2();
            } else if (action.equals("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY")) {
                if (!mConfig.isAuthenticated()) {
                    return;
                }
                // Only intents that carry an activity-recognition result are used; the activity
                // always reaches the stop detector but is logged to telemetry only during a trip.
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
                    UserActivity ua = UserActivity.create(activityResult);
                    PhoneOnlyStopDetector.getInstance(mContext).onUserActivity(ua);

                    if (isInDrive()) {
                        TelemetryLogger.logUserActivity(ua);
                    }
                }
            } else if (action.equals("com.talvario.action.ACTION_TRIP_START_DETECTED")) {
                // A missing belief defaults to 1; 0 notifies an automatic start, 1 holds a 60 s
                // wake lock and requests a GPS burst, 2 does nothing, and other values are logged
                // as errors.
                int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
                CLog.i(TAG, "Received ACTION_TRIP_START_DETECTED, belief=" + belief);
                switch (belief) {
                    case 0:
                        if (isInDrive()) {
                            // This return also skips the timeout reschedule below, so an ongoing
                            // trip keeps its current timeout.
                            return;
                        }
                        PhoneOnlyStartReason defaultReason = PhoneOnlyStartReason.UNKNOWN;
                        PhoneOnlyStartReason reason = intent.hasExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON") ?
                                (PhoneOnlyStartReason) intent.getSerializableExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON")
                                : defaultReason;
                        PhoneOnlyStopDetector.getInstance(mContext).notifyAutoStart(reason);
                        break;
                    case 1:
                        // we might not be able to start, but we can try
                        mWakeLock.acquire(60000);
                        CmtLocationManager.getInstance(mContext).requestGpsBurst();
                        break;
                    case 2:
                        break;
                    default:
                        CLog.e(TAG, "Received ACTION_TRIP_START_DETECTED, unexpected belief=" + belief);
                        break;
                }
                // Every other belief resets the background timeout to the long 60 s delay so
                // detection has time to finish.
                scheduleBgTimeout(true);
            } else if (action.equals("action.ACTION_BATTERY_STATUS")) {
                intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
                updateServiceState();
            } else if (action.equals("com.talvario.action.ACTION_LIVE_TRACKING_START")) {
                LiveTracker.get(mContext).sendFirstMessage(handler, intent);
            } else if (action.equals("com.talvario.action.ACTION_STOP_SERVICE")) {
                // Delay code 0 runs the timeout check now, which may still keep the service alive,
                // 1 stops at once, 2 schedules the check in 30 s, and any other value is ignored.
                int status = intent.getIntExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 0);
                CLog.i(TAG, "Received intent to stop service, delay=" + status);
                switch (status) {
                    case 0:
                        handler.removeMessages(9012);
                        handler.sendEmptyMessage(9012);
                        break;
                    case 1:
                        mContext.stopSelf();
                        break;
                    case 2:
                        scheduleBgTimeout(false);
                        break;
                }
            } else if (action.equals("com.talvario.action.ACTION_BT_AUTO")) {
                BtAutoEvent btAutoEvent = BtAutoEvent.fromIntent(intent);
                if (btAutoEvent != null) {
                    CLog.i(TAG, "BtAuto " + btAutoEvent);
                    distractionDetector.checkAll();
                }
            } else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                // Triggered by this thread's own running broadcast from onLooperPrepared as well
                // as by any other sender.
                BtScanBootstrapper.getInstance(mContext).start();
            } else {
                CLog.w(TAG, "received unknown action=" + action);
            }
        }

        /**
         * Removing first keeps a single pending timeout check; isLong selects 60 s, otherwise
         * SERVICE_SHUTDOWN_TIMEOUT_MS.
         */
        final synchronized void scheduleBgTimeout(boolean isLong) {
            handler.removeMessages(9012);
            handler.sendEmptyMessageDelayed(9012,
                    isLong ? 60000 : SERVICE_SHUTDOWN_TIMEOUT_MS);

        }

        /**
         * Same single-pending rule for the in-trip check, which is due IN_TRIP_PING_PERIOD later.
         */
        final synchronized void scheduleInTripCheck() {
            handler.removeMessages(9015);
            handler.sendEmptyMessageDelayed(9015, IN_TRIP_PING_PERIOD);
        }

        /**
         * The level follows isInDrive, not the argument; trigger is passed only to the location
         * manager's stopTrip. The filter engine rate becomes 1 on a start only when telematics
         * logging is enabled and always 0 on a stop.
         */
        private void activateRecordingLevel(DriveStartStopMethod trigger) {
            RecordingLevel level = isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
            if (level == RecordingLevel.HIGH) {
                // 240 s covers four heartbeat periods, so renewal every 60 s keeps the lock held
                // for the whole trip.
                mWakeLock.acquire(HEARTBEAT_PERIOD*4); // heartbeat will renew every 60s
            } else {
                mWakeLock.acquire(60000);
            }
            int setRate = 0;
            if (level == RecordingLevel.HIGH) {
                if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                    setRate = 1;
                    FilterEngineHolder.get(mContext).setRate(setRate);
                }
                CmtLocationManager.getInstance(mContext).startTrip(120000L);
            } else {
                FilterEngineHolder.get(mContext).setRate(setRate);
                CmtLocationManager.getInstance(mContext).stopTrip(trigger);
            }
            CLog.i(TAG, "activateRecordingLevelChange setRate=" + setRate + " importance=" + ServiceUtils.getAppImportance());
            AnomalyChecker.get(mContext).checkNow("start_stop");
        }

        /**
         * Later assignments override earlier ones: e.g. an authenticated, idle, phone-only device
         * with low battery and airplane mode on reports SUSPENDED_AIRPLANE_MODE, and an impact
         * being recorded or sent overrides everything except NO_AUTH.
         */
        private void updateServiceState() {
            ServiceState newState = ServiceState.NO_AUTH; // we don't do anything if we are not authenticated
            if (mConfig.isAuthenticated()) {
                if (isInDrive()) {
                    newState = ServiceState.ACTIVE_RECORDING;
                    if (!BatteryMonitor.get(mContext).isBatteryOkToRecordDrive(false) ||
                            StandbyModeManager.get(mContext).isInStandby()) {
                        newState = ServiceState.ACTIVE_RECORDING_REDUCED_POWER;
                    }
                } else {
                    newState = ServiceState.ACTIVE_IDLE; // default state
                    if (CmtLocationManager.getInstance(mContext).isGpsActive()) {
                        newState = ServiceState.ACTIVE_SEARCHING;
                    }
                    if (AppConfiguration.getConfiguration(mContext).getActiveDriveDetector() ==
                            DriveDetectorType.PHONE_ONLY) {
                        if (!BatteryMonitor.get(mContext).isBatteryOkToRecordDrive(false)) {
                            newState = ServiceState.SUSPENDED_LOW_BATTERY;
                        }
                        if (StandbyModeManager.get(mContext).isInStandby()) {
                            newState = ServiceState.SUSPENDED_STANDBY;
                        }
                        if (BgTripUtils.isInPowerSave(mContext)) {
                            newState = ServiceState.SUSPENDED_POWER_SAVE;
                        }
                    }
                    if (LocationUtils.isAirplaneModeOn(mContext)) {
                        newState = ServiceState.SUSPENDED_AIRPLANE_MODE;
                    }
                }
                if (ImpactManager.getInstance(mContext).isRecordingOrSending()) {
                    newState = ServiceState.ACTIVE_IMPACT;
                }
            }
            setState(newState);
        }

        /**
         * Called on the caller's thread from onStartCommand, before the intent is processed, to
         * report a quick estimate: belief 0 gives ACTIVE_RECORDING, 1 ACTIVE_SEARCHING, and any
         * other belief or action ACTIVE_IDLE.
         */
        final void handleStartIntent(Intent intent) {
            ServiceState newState = ServiceState.ACTIVE_IDLE; // default state
            String action = intent.getAction();
            if ("com.talvario.action.ACTION_TRIP_START_DETECTED".equals(action)) { // protect against invalid intents
                int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
                switch (belief) {
                    case 0:
                        newState = ServiceState.ACTIVE_RECORDING;
                        break;
                    case 1:
                        newState = ServiceState.ACTIVE_SEARCHING;
                        break;
                }
            }

            setState(newState);
        }


        /**
         * Uses the same class lock as setState because handleStartIntent may set the state from
         * the main thread while the service thread reads it.
         */
        final ServiceState getServiceState() {
            synchronized (TelematicsManager.class) {
                return serviceState;
            }
        }

        /**
         * Repeated equal states are dropped, so two ACTIVE_IDLE calls produce one callback; each
         * change is posted to the main looper, and the listener is called there in the order the
         * changes happened.
         */
        private void setState(@NonNull final ServiceState newState) {
            synchronized (TelematicsManager.class) {
                if (serviceState == null || serviceState != newState) {
                    serviceState = newState;
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            synchronized (TelematicsManager.class) {
                                serviceState = newState;
                            }
                            mListener.onStateChanged(newState);
                        }
                    });
                }
            }
        }

        /**
         * At most one of the two detectors is enabled; when detection is inactive, both are
         * disabled and an ongoing trip is logged as interrupted and asked to stop with FORCED
         * through the broadcast path.
         */
        private void reinitializeDrivingDetector() {
            DriveDetectorType currentDetector = mConfig.getActiveDriveDetector();
            boolean isDriveDetectionActive = mConfig.isDriveDetectionActive();
            CLog.i(TAG, "reinitializeDrivingDetector detector=" + currentDetector + " isDetectionActive=" + isDriveDetectionActive +
                " inDrive=" + isInDrive() + " " + (mConfig.isAuthenticated() ? "AUTH" : "NOAUTH"));
            if (isDriveDetectionActive) {
                if (currentDetector == DriveDetectorType.TAG) {
                    PhoneOnlyStopDetector.getInstance(mContext).setEnabled(false);
                    TagController.getInstance(mContext).setEnabled(true);
                } else if (currentDetector == DriveDetectorType.PHONE_ONLY) {
                    PhoneOnlyStopDetector.getInstance(mContext).setEnabled(true);
                    TagController.getInstance(mContext).setEnabled(false);
                } else {
                    PhoneOnlyStopDetector.getInstance(mContext).setEnabled(false);
                    TagController.getInstance(mContext).setEnabled(false);
                }

            } else {
                if (isInDrive()) {
                    CLog.i(TAG, "Stopping active trip");
                    TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.TRIP_INTERRUPTED));
                    stopDrive(DriveStartStopMethod.FORCED);
                }
                PhoneOnlyStopDetector.getInstance(mContext).setEnabled(false);
                TagController.getInstance(mContext).setEnabled(false);
            }
        }

        /**
         * Pending messages are removed before the looper quits so a heartbeat or timeout cannot
         * fire during teardown; receivers are unregistered only if onLooperPrepared registered
         * them.
         */
        protected final void onDestroy2() {
            Log.d(TAG, "onDestroy");
            broadcastServiceRunning(false);
            ServiceUtils.scheduleBackgroundJobs(TAG, mContext);
            TagController.shutdown();
            if (sensorThread != null) {
                sensorThread.interrupt();
                sensorThread.unregisterReceiver();
            }

            if (serviceRegistered) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localReceiver);
                mContext.unregisterReceiver(contextReceiver);
                serviceRegistered = false;
            }
            Handler h = handler;
            if (h != null && h.getLooper() != null) {
                Log.d(TAG, "onDestroy: quiting looper");
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quitSafely();
            }
        }

        /**
         * A stop goes through the same broadcast as any other request; FORCED and INVALID_LOCATION
         * are neither AUTOMATIC nor TAG, so the manual-trip guard does not block them.
         */
        protected final void stopDrive(DriveStartStopMethod method) {
            StartStopTuple tuple = StartStopTuple.getStop(method);
            sendStartStopChange(tuple);
        }

        protected final void sendStartStopChange(StartStopTuple tuple) {
            Intent i = new Intent("com.talvario.action.START_STOP_CHANGE");
            i.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }

        /**
         * Read once at looper start; passcoded becomes true when a non-empty api_key is stored,
         * and a key stored later is not seen until the thread is recreated.
         */
        private void readPasscodeState() {
            // prevent autostart if not yet passcoded
            String apiKey = Sp.get().getString("api_key", "");
            if (!apiKey.equals("")) {
                passcoded = true;
            }

        }

        private void setUpNoop() {
        }
    }

    /**
     * Only stores references; onCreate must run before onStartCommand or onDestroy, since those
     * use mServiceThread and mConfig.
     */
    public TelematicsManager(@NonNull CmtService cmtService, @NonNull CmtServiceListener listener) {
        mContext = cmtService;
        mListener = listener;
    }

    /**
     * initialize runs before the thread starts so the configuration, wake lock and engine
     * listeners exist when onLooperPrepared reads them.
     */
    public final void onCreate() {
        mOnCreateMillis = SystemClock.elapsedRealtime();
        ServiceWatchdog.getInstance(mContext).onStarted();

        initialize();

        mServiceThread = new ServiceThread();
        mServiceThread.start();
    }

    private void initialize() {
        mConfig = AppConfiguration.getConfiguration(mContext);
        CLog.init(mContext);
        // Partial wake lock tagged with the class TAG; see mWakeLock for the effect of disabling
        // reference counting.
        mWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
        mNotificationManager = ServiceNotificationManager.getInstance(mContext);
        // The duplicate listener always returns true, and engine events are only logged with a 0
        // return.
        FilterEngineHolder.get(mContext).setListeners(new DuplicateListener() {
            @Override
            public boolean onDuplicateEngineDetected() {
                Log.e(TAG, "Duplicate engine thread detected.. aborting");
                return true;
            }
        }, new EngineEventListener() {
            @Override
            public int onEngineEvent(int type, int data) {
                Log.v(TAG, "Engine event type: " + type + " value:" + data + " received.");
                 return 0;
            }

            // Tag impact data goes to ImpactManager; any exception is logged and reported to the
            // engine as -1, success as 0.
            @Override
            public int onTagImpactEvent(String impactStr) {
                CLog.i(TAG, "onTagImpactEvent****");
                try {
                    ImpactManager.getInstance(mContext).addFeImpactData(impactStr);
                } catch(Exception e) {
                    CLog.e(TAG, "Exception caught in onImpactEvent", e);
                    return -1;
                }
                return 0;
            }

            @Override
            public int onPhoneImpactEvent(int type) {
                CLog.i(TAG, "onPhoneImpactEvent " + type);
                return 0;
            }
        });

        FilterEngineHolder.applyConfiguration(mContext);
    }

    public final Configuration getConfiguration() {
        return mConfig;
    }

    /**
     * An ongoing trip is ended directly on the caller's thread with FORCED, not through a
     * broadcast, because the service thread is torn down right after.
     */
    public final void onDestroy() {
        CLog.i(TAG, "onDestroy start, ran for " + (SystemClock.elapsedRealtime()-mOnCreateMillis));

        if (isInDrive() && mServiceThread != null) {
            stopTrip();
            mServiceThread.activateRecordingLevel(DriveStartStopMethod.FORCED);
        }

        // Releasing a held lock here drops any pending timed acquire from the heartbeat or start
        // path.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        // Exceptions during thread teardown are logged so the toast and CmtService.shutdown still
        // run.
        try {
            if (mServiceThread != null) {
                mServiceThread.onDestroy2();
                mServiceThread.quit();
                mServiceThread = null;
            }
            FilterEngineHolder.get(mContext).setListeners(null, null);
        } catch (Exception e) {
            CLog.e(TAG, "onDestroy", e);
        }
        CmtService.toast(mContext, "Stopped Driving Monitor", false);
        CLog.i(TAG, "onDestroy finished");
        CmtService.shutdown();
    }

    /**
     * Shared by the heartbeat and onTrimMemory; returns null when the whole-number percentage is
     * unchanged and the exception message on failure. E.g. 1536 MiB free of 4096 MiB gives 37.5,
     * truncated to 37 by the cast.
     */
    private String getMemorySummary() {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            int percent = (int) (((float)mi.availMem / mi.totalMem)*100);
            if (percent == mMemoryPctAvailable) {
                return null; // nothing to report
            }
            mMemoryPctAvailable = percent;
            // Dividing by 1048576 turns bytes into whole mebibytes.
            String memorySummary = "avail=" + mi.availMem/1048576L +
                    " lowMemory=" + mi.lowMemory +
                    " threshold=" + mi.threshold/1048576L +
                    " totalMem=" + mi.totalMem/1048576L +
                    " pct=" + percent;
            return memorySummary;
        } catch (Exception e) {
            CLog.e(TAG, "getMemorySummary", e);
            return e.getMessage();
        }

    }

    /**
     * Logs only when the level changes; getMemorySummary is still called for
     * TRIM_MEMORY_BACKGROUND, so it updates the stored percentage and the next heartbeat may stay
     * silent.
     */
    public final void onTrimMemory(int level) {
        if (level == mTrimMemoryLevel) {
            return; // no change
        }
        mTrimMemoryLevel = level;
        String memorySummary = getMemorySummary();
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE " + memorySummary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_LOW " + memorySummary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL " + memorySummary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN " + memorySummary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_MODERATE " + memorySummary);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                CLog.i(TAG, "onTrimMemory TRIM_MEMORY_COMPLETE " + memorySummary);
                break;
            default:
                CLog.w(TAG, "onTrimMemory unknown level=" + level);
                break;
        }
    }

    /**
     * Intents without an action are ignored and leave the grace-period stamp alone; accepted ones
     * set the estimated state at once and are then handled on the service thread through
     * localReceiver's repost.
     */
    public final void onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction()==null) {
            CLog.w(TAG, "onStartCommand: " + intent);
            return;
        }
        mOnStartCommandMillis = SystemClock.elapsedRealtime();
        mServiceThread.handleStartIntent(intent);
        mServiceThread.localReceiver.onReceive(mContext, intent);
    }


    /**
     * Logs only the changed key; registering and unregistering go through the two helpers below.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            CLog.i("SpCh", "key " + key);
        }
    };

    private void registerPreferencesListener() {
        SharedPreferences sp = Sp.get(mContext);
        sp.registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private void unregisterPreferencesListener() {
        SharedPreferences sp = Sp.get(mContext);
        sp.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }

    /**
     * Static so callers outside this class can query the trip flag from any thread under the class
     * lock.
     */
    public static synchronized boolean isInDrive() {
        return _sStartStopMethod != null;
    }

    static synchronized DriveStartStopMethod getStartMethod() {
        return _sStartStopMethod;
    }

    private static synchronized void startTrip(DriveStartStopMethod method) {
        _sStartStopMethod = method;
    }

    private static synchronized void stopTrip() {
        _sStartStopMethod = null;
    }

    private static UserActivityTransition sLastTransition = null;
    /**
     * An ENTER followed by an EXIT of the same activity type clears the stored value; an EXIT with
     * nothing stored and an ENTER aged 60 s or more are ignored; anything else, including null,
     * replaces it. E.g. stored ENTER of type A, then EXIT of type B, stores the EXIT.
     */
    public static synchronized void setLastTransition(UserActivityTransition lastTransition) {
        if (sLastTransition != null && lastTransition != null &&
                sLastTransition.transitionType == UserActivityTransitionType.ENTER &&
                lastTransition.transitionType == UserActivityTransitionType.EXIT &&
                lastTransition.activityType == sLastTransition.activityType ) {
            // enter followed by exit, ignore both
            sLastTransition = null;
            return;
        } else if (sLastTransition == null &&
                lastTransition != null &&
                lastTransition.transitionType == UserActivityTransitionType.EXIT) {
            // exit without an enter, ignore
            return;
        } else if (lastTransition != null &&
                lastTransition.ageSec >= 60 &&
                lastTransition.transitionType == UserActivityTransitionType.ENTER) {
            // ignore enter transitions older than one minute
            return;
        }
        sLastTransition = lastTransition;
    }

    public static synchronized UserActivityTransition getLastTransition() {
        return sLastTransition;
    }

    /**
     * True only when the stored transition is an ENTER; its activity type is not examined.
     */
    public static synchronized boolean isEnteredDrivingTransition() {
        if (sLastTransition == null) {
            return false;
        } else if (sLastTransition.transitionType == UserActivityTransitionType.ENTER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets other classes add notes to the current looper message's debug record; calls made off
     * the service thread are dropped.
     */
    public static void setHandlerInfo(String info) {
        LoopDebug.addHandlerInfo(info);
    }
}
