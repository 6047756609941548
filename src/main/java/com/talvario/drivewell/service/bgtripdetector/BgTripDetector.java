/*
 * Turns background wakeups (geofence, activity recognition, passive GPS, network location, WiFi,
 * Bluetooth, dock, trip start/stop and boot intents) into decisions on whether to launch trip
 * recording. enqueue wraps each intent in a Request that snapshots time and configuration, and one
 * worker thread takes requests in turn, runs processRequest then handleRequest, applies the
 * batched preference edits and releases the caller's PendingTask. Along the way it keeps a user
 * geofence, a parked geofence, the activity-recognition interval and a network-location
 * subscription in step with the current state. Start decisions go through PhoneOnlyStartDetector
 * and end in launchMainService.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.NonStartReasons;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.ConnectionManager;
import com.talvario.drivewell.service.InterruptedTripManager;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.config.ConfigFetcher;
import com.talvario.drivewell.service.detector.PhoneOnlyStartDetector;
import com.talvario.drivewell.service.distraction.ScreenStateProvider;
import com.talvario.drivewell.service.fleet.FleetScheduleManager;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.tuple.UserActivityTransitionType;
import com.talvario.drivewell.service.types.BtAutoEvent;
import com.talvario.drivewell.service.types.LatLngFence;
import com.talvario.drivewell.service.types.PhoneOnlyStartReason;
import com.talvario.drivewell.service.types.PhoneOnlySuppressReason;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Trip detector driven by background wakeups.
 * <p/>
 * Trips are detected by subscribing to geofence/user activity transitions/GPS/bluetooth etc and
 * looking for indications the user is in a vehicle that are above a particular threshold.
 */
class BgTripDetector {
    private static final String TAG = "BgTripDetector";

    /**
     * Actions set on the PendingIntents built by buildActionIntent, so Play Services deliveries
     * come back to BgTripReceiver and reach enqueue; normalizeAction passes them through.
     */
    private static final String ACTION_GEOFENCE = "com.talvario.bgtripdetector.action.ACTION_GEOFENCE";
    private static final String ACTION_USER_ACTIVITY = "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY";
    private static final String ACTION_USER_ACTIVITY_TRANSITION = "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION";
    private static final String ACTION_GPS = "com.talvario.bgtripdetector.action.ACTION_GPS";
    private static final String ACTION_NETLOC = "com.talvario.bgtripdetector.action.ACTION_NETLOC";
    private static final String ACTION_WIFI = "com.talvario.bgtripdetector.action.ACTION_WIFI";
    private static final String ACTION_BOOTSTRAP = "com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP";
    /**
     * Never passed through by normalizeAction itself: only a BOOT_COMPLETED intent is mapped to
     * this action, and it alone sets Request.restarted.
     */
    private static final String ACTION_RESTART = "com.talvario.bgtripdetector.action.ACTION_RESTART";
    /**
     * Action and extras used with other components: start/stop changes carry a StartStopTuple, and
     * trip-start intents carry a belief and an optional PhoneOnlyStartReason.
     */
    private static final String ACTION_START_STOP_CHANGED = "com.talvario.action.START_STOP_CHANGE";
    private static final String EXTRA_START_STOP_CHANGE = "com.talvario.extra.START_STOP_CHANGE";
    private static final String ACTION_BT_AUTO = "com.talvario.action.ACTION_BT_AUTO";
    private static final String ACTION_TRIP_START_DETECTED = "com.talvario.action.ACTION_TRIP_START_DETECTED";
    private static final String EXTRA_TRIP_START_DETECTED_BELIEF = "com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF";
    private static final String EXTRA_TRIP_START_DETECTED_START_REASON = "com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON";

    /**
     * Each key is both the Play Services geofence request id and the preference key under which
     * the matching LatLngFence is stored by Sp.
     */
    private static final String USER_FENCE_KEY = "USER_FENCE";
    private static final String PARKED_FENCE_KEY = "PARKED_FENCE";
    /**
     * Preference keys holding SystemClock.uptimeMillis of the last received user activity and
     * network location; uptime restarts at boot, and handleRequest zeroes both after a restart.
     */
    private static final String BG_TRIP_UA_RECEIVED_MILLIS_LONG = "BG_TRIP_UA_RECEIVED_MILLIS";
    private static final String BG_TRIP_LOCATION_RECEIVED_MILLIS_LONG = "BG_TRIP_LOCATION_RECEIVED_MILLIS";

    // minimum distance in meters between the parked fence and a user fence
    private static final float MAX_ALTERNATE_FENCE_RADIUS = 500.0F;

    /**
     * Static and consumed by a single StateChangeProcessor thread, so requests are handled
     * strictly one at a time in arrival order.
     */
    private static final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();

    /**
     * Both are fetched once in the constructor and kept for the life of the singleton.
     */
    private final AppConfiguration appConfig;
    private final ConnectionManager connectionManager;

    private static BgTripDetector instance;
    /**
     * Set to false by the first Request built, which therefore becomes an initial trigger even
     * when its action is not a bootstrap.
     */
    private boolean firstRequest = true; // only accessed in sync blocks
    /**
     * GPS burst state for launchMainService: when the current burst began, and the time after
     * which a new belief-1 launch is rate limited or starts a new burst.
     */
    private long gpsBurstStartMillis = 0;
    private long gpsBurstNextMillis = 0;

    /**
     * Written by the geofence completion listener and read after the latch wait, so a timeout
     * leaves it false.
     */
    private boolean geofenceCreated = false;

    // a null value means never determined
    private Boolean geofencingEnabled = null;

    /**
     * Radius in meters for every fence created here, and the inside/outside threshold used when
     * comparing a location with a stored fence.
     */
    private static float geofenceRadius = 125;

    /**
     * In-memory copy of the parked fence; reloaded from preferences when null or after a geofence
     * event or failure.
     */
    private LatLngFence parkedFence = null;
    /**
     * Despite the suffix, holds the activity-recognition interval last requested: -1 after a
     * successful removal, 0 initially or after a failed request, otherwise 60000 or 10000.
     */
    private long userActivityRequestMillis = 0;
    /**
     * Wall-clock time of the last change to activity-recognition requests, used for the
     * five-minute throttle in updateUserActivityRequests.
     */
    private long userActivityUpdateMillis = 0;
    /**
     * Wall-clock time of the last network location received or of the last successful
     * subscription; 0 when updates are off, which makes refreshNetLocationRequest re-request at
     * once.
     */
    private long netLocUpdateMillis = 0;
    /**
     * Wall-clock time of the last attempt to request or remove network location updates.
     */
    private long netLocRequestMillis = 0;
    /**
     * Location cached when a WiFi intent arrived; getDistanceFromWiFiLoss measures from it.
     */
    private Location lastWifiLocation;
    /**
     * Previous distinct user activity, used by extractUserActivity to drop repeats.
     */
    private UserActivity lastUserActivity = null;
    /**
     * Wall-clock time of the last geofence exit acted on; exits within two minutes of it are
     * ignored, and user activities within that window recheck the geoexit detector.
     */
    private long lastGeoExitMillis = 0;
    /**
     * Tracks whether the background-restricted notification is shown, so show and hide are each
     * called once per change.
     */
    private boolean backgroundRestrictedNotified = false;

    // last location sent to the telemetry log, so the same location is not logged twice
    private Location lastRecordedLocation = null;
    /**
     * Last text logged per function name by logStatusOnce.
     */
    private Map<String, String> loggedStatus = new HashMap<>();

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls create only
     * one detector and therefore only one worker thread.
     */
    public static synchronized BgTripDetector getInstance(Context context) {
        if (instance == null) {
            instance = new BgTripDetector(context);
        }
        return instance;
    }

    /**
     * Private: reached only through getInstance, so only one StateChangeProcessor thread is
     * started.
     */
    private BgTripDetector(@NonNull Context context) {
        appConfig = AppConfiguration.getConfiguration(context);
        connectionManager = ConnectionManager.get(context);

        new Thread(new StateChangeProcessor(), "BgTripStateChangeProcessor").start();
    }

    /**
     * May be called from any thread; the Request constructor runs on the caller's thread and takes
     * its snapshot of time and configuration there.
     */
    public void enqueue(Context context, Intent intent, @NonNull final PendingTask callback) {
        Request r = new Request(context, intent, callback);
        // A request is a duplicate when a queued request's intent has the same action (see
        // Request.equals); the request now being processed has already been taken off the queue,
        // so it never matches.
        if (requestQueue.contains(r)) {
            CLog.w(TAG, "Dropping duplicate " + r);
            // the caller still has to be released for a dropped request
            callback.execute();
        } else {
            requestQueue.add(r);
        }
    }

    /**
     * Worker loop: blocks on the queue, processes one request, then commits its preference edits
     * and releases its caller; it exits only when interrupted.
     */
    private class StateChangeProcessor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    Request request = requestQueue.take();
                    // processRequest blocks this thread on Play Services latches, up to ten
                    // seconds per call, so one request can delay those queued behind it.
                    processRequest(request);

                    // commit the preference changes made while processing the request
                    request.editor.apply();
                    // Runs after apply so the caller is released only once this request's
                    // preference changes are committed in memory.
                    request.callback.execute();
                } catch (InterruptedException e) {
                    CLog.w(TAG, "StateChangeProcessor interrupted");
                    break;
                }
            }
        }
    }

    /**
     * Decides whether a request needs full handling: gates by online config, authentication and
     * detector type, consumes activity transition results, checks geofence and network-location
     * status, then gathers a location suited to the action before passing to handleRequest.
     */
    private void processRequest(Request request) {
        // Runs for every request, before any early return below.
        AnomalyChecker.get(request.context).checkNow("bgtrip");

        // A request whose source is turned off by online config is dropped here and never reaches
        // handleRequest.
        if (isSourceDisabled(request)) {
            return;
        }

        // Signed out: tear down the parked fence, anomaly state, network location, activity
        // updates and geofences so that nothing wakes the detector for trips.
        if (!request.authenticated) {
            parkedFence = null;

            AnomalyChecker.get(request.context).clearState();

            removeNetLocationUpdates(request);
            removeUserActivityRequests(request, "NOAUTH");
            clearGeofences(request);

            if (request.svrEnabled || request.tagDetectorMode) {
                BtScanBootstrapper.getInstance(request.context).start();
            }
            PassiveLocationManager.getInstance(request.context).updatePassiveLocation(false);

            // still run the drive start checks so that their status is logged
            passesDriveStartChecks(request);
            // No trip handling happens while unauthenticated.
            return;
        } else {
            AnomalyChecker.get(request.context).checkNow("bgtrip authenticated");
        }

        // with an external-only drive detector, remove subscriptions and
        // drop anything else we get
        if (appConfig.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_ONLY) {
            // Subscriptions are removed only on an initial trigger; later requests are just
            // dropped because the subscriptions were already torn down.
            CLog.di(TAG, "process", "Dropping all manual only requests");

            if (request.initialTrigger) {
                removeNetLocationUpdates(request);
                removeUserActivityRequests(request, "EXTERNAL_ONLY");
                clearGeofences(request);
            }
            return;
        }

        // Called on every request that reaches here, before transition results are checked.
        BgTripUtils.createUserActivityTransitions(request.tag, request.context);

        // A request whose intent carries an activity transition result is fully handled by
        // checkUserActivityTransition and goes no further.
        if (checkUserActivityTransition(request)) return;

        // Stops here when the geofence event reports an error or has no fences; the stored fences
        // are reset first.
        if (!checkGeofenceSuccess(request)) return;
        // For network location intents this also stores the delivered location on the request,
        // which the ACTION_NETLOC branch below relies on.
        if (!checkNetworkLocationAvailability(request)) return;

        // GPS requests continue only when the intent holds a usable GPS fix; extractPassiveGps
        // returns null otherwise and the request ends.
        if (request.action.equals(ACTION_GPS)) {
            android.location.Location loc = extractPassiveGps(request);
            if (loc != null) {
                request.setCachedLocation(new Location(loc, LocationSource.GPS));
                handleRequest(request);
            }
        } else if (request.action.equals(ACTION_NETLOC)) {
            // The location was cached by checkNetworkLocationAvailability; without it the request
            // ends here.
            if (request.getCachedLocation() != null) {
                handleRequest(request);
            }
        } else if (request.action.equals(ACTION_GEOFENCE)
                && request.geofenceEvent != null
                && request.geofenceEvent.geofencingEvent != null
                && request.geofenceEvent.geofencingEvent.getTriggeringLocation() != null) {
            // location, if available, comes from the geofencing event
            android.location.Location triggeringLocation = request.geofenceEvent.geofencingEvent.getTriggeringLocation();
            // Geofence events with a triggering location use it directly, labelled as a network
            // location, instead of asking for a last known location.
            if (triggeringLocation != null) {
                Location location = new Location(triggeringLocation, LocationSource.NETLOC);
                TelemetryLogger.logLocation(location);
                request.setCachedLocation(location);
                handleRequest(request);
            }
        } else {
            // if possible, request location (netloc) from LocationAPI
            if (ContextCompat.checkSelfPermission(request.context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // The latch lets this worker thread wait for the completion listener, which runs
                // on another thread and stores the location on the request.
                try {
                    // Counted down in the listener's finally block, so any outcome of the task
                    // releases the wait.
                    final CountDownLatch latch = new CountDownLatch(1);
                    LocationServices
                            .getFusedLocationProviderClient(request.context).getLastLocation()
                            .addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                                @Override
                                public void onComplete(@NonNull Task<android.location.Location> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            android.location.Location location = task.getResult();
                                            if (location == null) {
                                                CLog.w(request.tag, "onComplete: null location");
                                            } else {
                                                request.setCachedLocation(new Location(location, LocationSource.NETLOC));
                                            }
                                        } else {
                                            CLog.e(request.tag, "process failed to get location", task.getException());
                                        }
                                    } catch (Exception ex) {
                                        CLog.e(TAG, "getLastLocation", ex);
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            });
                    // wait at most ten seconds for the location request to complete. If we time
                    // out here, we proceed without that location
                    latch.await(10, TimeUnit.SECONDS);
                    // Proceeds whether or not a location arrived; handleRequest copes with a null
                    // cached location.
                    handleRequest(request);
                } catch (Exception e) {
                    CLog.e(request.tag, "process", e);
                }
            } else {
                handleRequest(request);
            }
        }
    }

    /**
     * Main decision logic. It saves the location, tunes activity updates, keeps geofences and
     * subscriptions current, and then, outside a drive and only when the start checks pass, maps
     * each action to a possible call to launchMainService.
     */
    private void handleRequest(Request request) {
        if (request.getCachedLocation() != null) {
            Location location = request.getCachedLocation();
            // saveUserLocation returns the location it kept, which may differ from the input, and
            // the request continues with that one.
            Location savedLocation = LocationUtils.saveUserLocation(request.context, request.editor, location);
            if (!savedLocation.equals(location)) {
                int accuracyDiff = (int) Math.abs(savedLocation.acc - location.acc);
                long epochDiff = Math.abs(savedLocation.epoch - location.epoch);
                // Logs only a notable replacement, for example stored accuracy 20 m against new
                // 100 m (80 > 50), or fixes more than two minutes apart.
                if (accuracyDiff > 50 || epochDiff > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(request.tag, "updateCurrentLocation " + location + "->" + savedLocation);
                }
            }

            request.setCachedLocation(savedLocation);
        }

        String callbackTag = request.action.replace("com.talvario.bgtripdetector.", "") + " id=" + request.callback.id;

        // Extracted before any early return, so user activities are logged and deduplicated even
        // during a drive.
        UserActivity ua = null;
        if (request.action.equals(ACTION_USER_ACTIVITY)) {
            ua = extractUserActivity(request);
        }

        // A network location with netloc disabled by online config stops here, although its
        // location was already saved above.
        if (request.action.equals(ACTION_NETLOC)) {
            if (!DetectorSettings.getInstance(request.context).isNetLocEnabled()) {
                return;
            }
        }

        boolean inDrive = TelematicsManager.isInDrive();

        // Restarts, initial triggers and active drives force a re-evaluation of the
        // activity-recognition interval, skipping the five-minute throttle.
        updateUserActivityRequests(request, inDrive
                || request.restarted || request.initialTrigger);

        // A start/stop change only moves the parked fence and adjusts passive location, then
        // returns before any start logic.
        if (request.action.equals(ACTION_START_STOP_CHANGED)) {
            setParkedGeofence(request);

            StartStopTuple startStopState = request.intent.getParcelableExtra(EXTRA_START_STOP_CHANGE);
            // At HIGH recording level passive location is turned off; otherwise it follows whether
            // trip recording is enabled.
            if (startStopState.level == RecordingLevel.HIGH) {
                PassiveLocationManager.getInstance(request.context).updatePassiveLocation(false);
            } else {
                boolean isEnabled = BgTripUtils.isTripRecordingEnabled(request.context);
                PassiveLocationManager.getInstance(request.context).updatePassiveLocation(isEnabled);
            }
            return;
        }

        // a restart or bootstrap, or a missing parked fence, causes the parked geofence to be re-created
        if (request.restarted || request.initialTrigger || !hasCreatedParkedFence(request)) {
            // Also runs when the stored parked fence is missing or marked not created, for example
            // after checkGeofenceSuccess reset it.
            recreateParkedGeofence(request, request.restarted || request.initialTrigger ? "RESTART/BOOTSTRAP" : "NO_PARKED_FENCE");
        }

        if (request.restarted || request.initialTrigger) {
            // Only on restart or initial trigger: an interrupted trip is resumed and the
            // background-restricted notification is re-evaluated.
            InterruptedTripManager.getInstance(request.context).resumeInterruptedTrip();

            updateBackgroundRestrictedNotification(request);
        }

        // Re-sends the original intent to in-process listeners through LocalBroadcastManager.
        broadcastLocally(request);

        if (request.svrEnabled || request.tagDetectorMode) {
            BtScanBootstrapper.getInstance(request.context).start();
        }

        // During a drive no fence, subscription or start logic runs; the steps above are all that
        // happen.
        if (inDrive) {
            return;
        }

        // Order matters: the user fence is updated before the parked fence is flipped, and network
        // location is refreshed last.
        updateUserGeofence(request);
        flipParkedGeofence(request);
        refreshNetLocationRequest(request);

        PhoneOnlyStartDetector detector = PhoneOnlyStartDetector.getInstance(request.context);

        // Any geofence event clears the detector's phantom state, whatever the transition.
        if (request.action.equals(ACTION_GEOFENCE)) {
            detector.clearPhantomState("GEOEXIT");
        }

        if (request.restarted) {
            // Zeroes both uptime-based receipt times, since uptime restarted with the device.
            request.editor.putLong(BG_TRIP_UA_RECEIVED_MILLIS_LONG, 0);
            request.editor.putLong(BG_TRIP_LOCATION_RECEIVED_MILLIS_LONG, 0);

            // after a device restart, refresh the configuration and sync
            ConfigFetcher.get(request.context).onDeviceRestart();
            Syncher.get(request.context).sync(new SyncCallback() {
                @Override
                public void finished(boolean needsReschedule) {
                    CLog.i(TAG, "sync after device restart, success=" + !needsReschedule);
                }
            });

            ServiceUtils.scheduleBackgroundJobs(request.tag, request.context);
        }

        // On restart or initial trigger, when the service is not running and foreground running is
        // preferred or a fleet user is on duty, the service is launched with belief 2 and no start
        // reason, outside launchMainService and its GPS burst limits.
        if ((request.restarted || request.initialTrigger)
                && !request.serviceRunning
                && (appConfig.isRunningServiceInForegroundPreferred()
                || appConfig.isFleetUser() && !FleetScheduleManager.get(request.context).isOffDuty())) {
            Intent intent = new Intent(ACTION_TRIP_START_DETECTED);
            intent.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, 2);
            AutoStartReceiver.launch(request.context, intent);
        }

        // Stores the failing reasons, or "OK", in preferences as a side effect.
        boolean canStart = passesDriveStartChecks(request);

        // Passive location follows the result of the start checks.
        PassiveLocationManager.getInstance(request.context).updatePassiveLocation(canStart);

        // nothing below may start a trip if the drive start checks fail
        if (!canStart) {
            return;
        }

        // a screen turned on while the device is reported still counts as movement
        if (StillnessDetector.get(request.context).isStill()
                && ScreenStateProvider.getInstance(request.context).isScreenOn()) {
            StillnessDetector.setDeviceNotStill(request.context, request.editor, "screen_on");
        }

        // Computed once and used as the stillness reason and phantom-state label below.
        String triggerText = getTriggerLabel(request);

        // Any geofence event marks the device as not still, whether it was an enter, exit or
        // dwell.
        if (request.action.equals(ACTION_GEOFENCE)) {
            StillnessDetector.setDeviceNotStill(request.context, request.editor, triggerText);
        }

        // on a geofence exit, do what we can to kick off a new trip
        if (request.geofenceEvent != null && request.geofenceEvent.getTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Acts on at most one geofence exit per two minutes; for example exits at t and t+90 s
            // give one attempt, while one at t+150 s gives another.
            if (request.timestampMillis - lastGeoExitMillis > TimeUnit.MINUTES.toMillis(2)) {
                lastGeoExitMillis = request.timestampMillis;
                CLog.i(request.tag, "geoExit " + triggerText);
                detector.clearPhantomState(triggerText);

                // try to detect the drive-start based on UA and WiFi.
                updateUserActivityRequests(request, true);

                // A vehicle transition reported less than five minutes ago is enough to launch
                // with belief 0; otherwise the geoexit detector decides, with belief 1 and a GPS
                // burst.
                UserActivityTransition transition = TelematicsManager.getLastTransition();
                if (transition != null && transition.ageSec < 5 * 60) {
                    launchMainService(request, 0, PhoneOnlyStartReason.GEOFENCE);
                } else {
                    // The distance since WiFi was lost is -1 when unknown.
                    int detectorResult = detector.detectDriveStartOnGeoexit(request.tag, getDistanceFromWiFiLoss(request));
                    if (detectorResult == 1) {
                        launchMainService(request, 1, PhoneOnlyStartReason.GEOFENCE);
                    }
                }
            }
        }

        if (request.action.equals(ACTION_USER_ACTIVITY)) {
            // null means a repeated or empty activity result from extractUserActivity.
            if (ua == null) {
                // a duplicate/invalid UserActivity, so no point in checking the detector
                return;
            }

            // A result of 0 or 1 becomes the launch belief unless the detector asks to suppress;
            // any other result falls back to the geoexit check.
            int result = detector.onUserActivity(request.tag, ua);
            PhoneOnlySuppressReason suppressReason = detector.shouldSuppress();
            if (suppressReason != null) {
                CLog.i(request.tag, "UA: suppress " + suppressReason + " " + ua);
            } else {
                if (result == 0 || result == 1) {
                    launchMainService(request, result, PhoneOnlyStartReason.USER_ACTIVITY);
                } else {
                    // check for drive start based on a recent geoexit

                    if (request.timestampMillis - lastGeoExitMillis <= TimeUnit.MINUTES.toMillis(2)) {
                        int detectorResult = detector.detectDriveStartOnGeoexit(request.tag, getDistanceFromWiFiLoss(request));

                        if (detectorResult == 1) {
                            launchMainService(request, 1, PhoneOnlyStartReason.GEOFENCE);
                        }
                    }
                }
            }
        }

        if (request.action.equals(ACTION_BT_AUTO)) {
            BtAutoEvent ev = BtAutoEvent.fromIntent(request.intent);
            // Only connect events can start a trip; disconnects are ignored.
            if (ev != null && ev.isConnected) {
                // Skipped in tag detector mode or when Bluetooth auto start is off in the app
                // configuration.
                if (!request.tagDetectorMode && appConfig.isBtAutoEnabled()) {
                    CLog.i(request.tag, "BtAuto: connected " + ev.mac);

                    launchMainService(request, 0, PhoneOnlyStartReason.BT_AUTO);
                } else {
                    CLog.i(request.tag, "BtAuto: connected " + ev.mac + " (skipped)");
                }
            }
        }

        if (request.action.equals(Intent.ACTION_DOCK_EVENT)) {
            // With no extra the state is -1; it counts as docked because it differs from UNDOCKED,
            // but as not a car dock, so no launch follows.
            int dockState = request.intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
            boolean isCarDock = dockState == Intent.EXTRA_DOCK_STATE_CAR;
            boolean enabled = !request.tagDetectorMode && appConfig.isDockedAutoEnabled();
            CLog.i(request.tag, "DockedAuto: isDocked=" + isDocked + " isCar=" + isCarDock + " isEnabled=" + enabled);
            if (enabled && isDocked && isCarDock) {
                launchMainService(request, 0, PhoneOnlyStartReason.DOCKED_AUTO);
            }
        }

        if (request.action.equals(ACTION_GPS)) {
            Location location = request.getCachedLocation();
            // Only locations that extractPassiveGps marked as GPS are logged and checked.
            if (location != null && location.source == LocationSource.GPS) {
                recordLocation(request, location);
                // A result of 0 launches directly; a result of 1 does not launch but clears
                // phantom state and forces a faster activity-recognition request.
                int checkResult = detector.onLocation(request.tag, location);
                if (checkResult == 0) {
                    launchMainService(request, 0, PhoneOnlyStartReason.PASSIVE_GPS);
                } else if (checkResult == 1) {
                    detector.clearPhantomState(triggerText);

                    updateUserActivityRequests(request, true);
                }
            }
        }

        // Keeps the current location as the WiFi reference for getDistanceFromWiFiLoss, then
        // forces an activity-recognition update.
        if (request.action.equals(ACTION_WIFI)) {
            CLog.i(request.tag, "WiFi, starting UA burst");
            lastWifiLocation = request.getCachedLocation();
            detector.clearPhantomState(triggerText);

            updateUserActivityRequests(request, true);
        }
    }

    /**
     * Asks AutoStartReceiver to start recording, unless in tag detector mode. Belief 1 is a GPS
     * burst that is rate limited through gpsBurstStartMillis and gpsBurstNextMillis, while any
     * other belief resets that state and launches at once.
     */
    private void launchMainService(Request request, int drivestartBelief, PhoneOnlyStartReason startReason) {
        if (request.tagDetectorMode) {
            CLog.di(request.tag, "launchMainService", "(skipped in reduced wakeup + tag mode), already running="
                    + request.serviceRunning);
        } else {
            // Forces the activity-recognition interval to be re-evaluated before the launch.
            updateUserActivityRequests(request, true);

            // Length of the window after gpsBurstNextMillis in which another GPS burst is
            // rejected, in milliseconds, default 120000.
            long ceaseSendGpsTimeoutMillis = AppConfiguration.getPreferenceAsPositiveInteger(request.prefs,
                    120000,
                    "drive_detector_startmonitor_timeout_key", "120000");

            // Read from preferences in milliseconds, default 300000, and compared below with the
            // time since gpsBurstStartMillis.
            long gpsBurstDurationMillis = AppConfiguration.getPreferenceAsLong(request.prefs,
                    300000L,
                    "drive_detector_startmonitor_gps_checkdur", "300000");

            // a belief of 1 asks for a GPS burst, which is rate limited
            if (drivestartBelief == 1) {
                // Example with the default 120 s timeout: a burst at t sets next to t+60 s; a call
                // at t+30 s extends the burst, one at t+100 s falls in the window and is rejected,
                // and one at t+300 s starts a new burst.
                if (request.timestampMillis >= gpsBurstNextMillis
                        && request.timestampMillis <= gpsBurstNextMillis + ceaseSendGpsTimeoutMillis) {
                    CLog.i(request.tag, "launchMainService", "rejecting GPS burst because we did one too recently");
                    return;
                }

                if (request.timestampMillis > gpsBurstNextMillis + ceaseSendGpsTimeoutMillis) {
                    CLog.di(TAG, "launchMainService", "GPS burst, already running=" + request.serviceRunning);
                    gpsBurstStartMillis = request.timestampMillis;
                    PhoneOnlyStartDetector.getInstance(request.context).recordGpsBurst();
                } else {
                    CLog.di(TAG, "launchMainService", "extending GPS burst, already running=" + request.serviceRunning);
                }

                // Each accepted belief-1 launch moves the next limit to one minute after this
                // request.
                gpsBurstNextMillis = request.timestampMillis + (int) TimeUnit.MINUTES.toMillis(1);
            } else {
                // A belief other than 1 clears burst state, so the next belief-1 launch always
                // starts a new burst.
                gpsBurstStartMillis = 0;
                gpsBurstNextMillis = 0;
                CLog.di(request.tag, "launchMainService", "trip, already running=" + request.serviceRunning);
            }

            // passive GPS during a recent GPS burst counts as a GPS burst start
            if (startReason == PhoneOnlyStartReason.PASSIVE_GPS && request.timestampMillis - gpsBurstStartMillis < gpsBurstDurationMillis) {
                startReason = PhoneOnlyStartReason.GPS_BURST;
            }

            // The detector is reset before the broadcast, so its accumulated evidence does not
            // carry over to later decisions.
            PhoneOnlyStartDetector.getInstance(request.context).reset(request.tag, "launch");

            // The belief extra is always set; the start reason is set only when one is given.
            Intent intent = new Intent(ACTION_TRIP_START_DETECTED);
            intent.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, drivestartBelief);
            if (startReason != null) {
                intent.putExtra(EXTRA_TRIP_START_DETECTED_START_REASON, startReason);
            }
            AutoStartReceiver.launch(request.context, intent);
        }
    }

    /**
     * Short trigger label for logs and stillness reasons; geofence events give labels such as
     * "geo_exit_parked" or "geo_enter_user", and unknown fence ids are appended after an
     * underscore.
     */
    private String getTriggerLabel(@NonNull Request request) {
        if (request.action.equals(ACTION_GPS)) {
            return "gps";
        } else if (request.action.equals(ACTION_NETLOC)) {
            return "netloc";
        } else if (request.action.equals(ACTION_USER_ACTIVITY)) {
            return "ua";
        } else if (request.action.equals(ACTION_BOOTSTRAP)) {
            return "bootstrap";
        } else if (request.action.equals(ACTION_USER_ACTIVITY_TRANSITION)) {
            return "ua_transition";
        } else if (request.action.equals(ACTION_START_STOP_CHANGED)) {
            return "start_stop";
        } else if (request.action.equals(ACTION_BT_AUTO)) {
            return "bt_auto";
        } else if (request.action.equals(ACTION_WIFI)) {
            return "wifi";
        } else if (request.action.equals(ACTION_RESTART)) {
            return "restart";
        } else if (request.geofenceEvent == null) {
            // Dock events reach this branch too, since they have no label above and no geofence
            // event.
            CLog.w(request.tag, "unexpected action " + request.action);
            return "unknown";
        } else {
            try {
                // The transition part is left out when the transition is not enter, exit or dwell,
                // giving for example "geo_parked".
                StringBuilder sb = new StringBuilder("geo");

                int transition = request.geofenceEvent.getTransition();
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    sb.append("_enter");
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    sb.append("_exit");
                } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                    sb.append("_dwell");
                }

                // A test geofence event yields just the parked fence id here.
                List<String> fenceIds = request.geofenceEvent.getFenceIds();
                for (String fenceId : fenceIds) {
                    if (PARKED_FENCE_KEY.equals(fenceId)) {
                        sb.append("_parked");
                    } else if (USER_FENCE_KEY.equals(fenceId)) {
                        sb.append("_user");
                    } else {
                        sb.append("_" + fenceId);
                    }
                }
                return sb.toString();
            } catch (Exception ex) {
                CLog.e(request.tag, "Failed to parse geo event", ex);
                return "geo";
            }
        }
    }

    /**
     * Lists the reasons a drive may not start. The list, or "OK", is written to preferences, with
     * a log entry on change or restart, and the result is true only when the list is empty.
     */
    private boolean passesDriveStartChecks(@NonNull Request request) {
        List<NonStartReasons> reasons = BgTripUtils.getNonStartReasons(request.context);
        updateStatusPref(request, "passDriveStartChecks", "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY",
                reasons.size() > 0 ? StringUtils.getString(reasons) : "OK");
        return reasons.isEmpty();
    }

    /**
     * Keeps the user fence around the current location. It creates one when none is stored or
     * after a restart, recreates it after a user-fence event or a move outside the radius,
     * improves it with a more accurate fix, and ignores a poor fix that would replace an accurate
     * recent fence.
     */
    private void updateUserGeofence(Request request) {
        Location currentLocation = request.getCachedLocation();
        // With no location there is nothing to centre a fence on.
        if (currentLocation == null) {
            CLog.di(request.tag, "updateUserGeofence", "no location or not enabled");
            return;
        }
        if (!canUseGeofencing(request, "updateUserGeofence")) {
            return;
        }

        // don't geofence ourselves /too/ close to the parked fence
        if (parkedFence != null) {
            float distanceToParked = parkedFence.distanceTo(currentLocation);
            // For example, a location 300 m from the parked fence is under 500 m, so no user fence
            // is set or changed.
            if (distanceToParked < MAX_ALTERNATE_FENCE_RADIUS) {
                CLog.di(request.tag, "updateUserGeofence", "Too close to parked geofence");
                return;
            }
        }

        // After the branches below create is true only in the no-fence or restart case; every
        // other path has already created a fence or chosen to skip.
        boolean create;

        LatLngFence lastFence = Sp.load(USER_FENCE_KEY, LatLngFence.class, request.tag);
        if (lastFence == null || request.restarted) {
            // no fence yet, or a restart: create a new one
            create = true;
        } else if (request.geofenceEvent != null && !request.geofenceEvent.isSuccessful() && !request.geofenceEvent.hasParkedFence()) {
            // A geofence event without an error and without the parked fence means the user fence
            // itself fired, so it is rebuilt at the current location.
            CLog.di(request.tag, "updateUserGeofence", "Reset after exit");
            createUserGeofence(request, currentLocation, "EXIT");
            create = false;
        } else {
            // distanceBetween writes the distance in meters into results[0].
            float[] results = new float[1];
            android.location.Location.distanceBetween(currentLocation.lat, currentLocation.lon, lastFence.lat, lastFence.lon, results);
            float distance = results[0];
            // Inside the 125 m radius, a fix more than 1 m more accurate replaces the fence; for
            // example accuracy 30 against a fence built at 50 (30 < 49).
            if (distance < geofenceRadius) {
                // inside the fence: a more accurate location replaces it
                if (request.getCachedLocation().acc < lastFence.accuracy - 1) {
                    CLog.di(request.tag, "updateUserGeofence", "replacing existing geofence "
                            + lastFence + " with " + currentLocation);
                    createUserGeofence(request, currentLocation, "UPDATE");
                    create = false;
                } else {
                    // Otherwise the fence is re-saved at the same point and accuracy without
                    // registering a new geofence with Play Services.
                    CLog.di(request.tag, "updateUserGeofence", "update clock existing geofence");
                    Sp.save(request.editor, USER_FENCE_KEY,
                            new LatLngFence(lastFence.lat, lastFence.lon, lastFence.accuracy, USER_FENCE_KEY),
                            LatLngFence.class,
                            request.tag);
                    create = false;
                }

            } else {
                // Outside the radius with a poor fix over 250 m and a fence better than 150 m:
                // ignored when the fence is under 30 minutes old or the distance is within the
                // fix's accuracy, for example 200 m away with accuracy 300.
                if (currentLocation.acc > 250 && lastFence.accuracy < 150) {
                    // an inaccurate location would overwrite an accurate fence. Suppress it if
                    // the old fence is less than 30 minutes old, or if the distance is within
                    // the location's accuracy
                    if ((Clock.now() - lastFence.ts < 30 * 60 * 1000) || distance < currentLocation.acc) {
                        CLog.di(request.tag, "updateUserGeofence", "ignoring " + currentLocation + " with fence " + lastFence);
                        create = false;
                    } else {
                        CLog.di(request.tag, "updateUserGeofence", "exit: lastFence=" + lastFence
                                + " distance=" + distance + " acc=" + currentLocation.acc);
                        createUserGeofence(request, currentLocation, "EXIT");
                        create = false;
                    }
                } else {
                    // Outside the radius with an acceptable fix: the fence is recreated here.
                    CLog.di(request.tag, "updateUserGeofence", "exit: lastFence=" + lastFence
                            + " distance=" + distance + " acc=" + currentLocation.acc);
                    createUserGeofence(request, currentLocation, "EXIT");
                    create = false;
                }
            }
        }

        if (create) {
            createUserGeofence(request, currentLocation, "NEW");
            return;
        }

    }

    /**
     * Registers an exit fence named by USER_FENCE_KEY at the location, then passes the same
     * location to the ConnectionManager.
     */
    private void createUserGeofence(@NonNull Request request, @NonNull Location currentLocation, @NonNull String reason) {
        createGeofence(request, new LatLngFence(currentLocation.lat, currentLocation.lon, currentLocation
                .acc, USER_FENCE_KEY), Geofence.GEOFENCE_TRANSITION_EXIT, reason);

        // also hand the location to the ConnectionManager
        connectionManager.addNetLocation(currentLocation);
    }

    /**
     * Removes all geofences registered through the shared geofence PendingIntent and, only on
     * success, deletes both stored fences; it waits at most ten seconds for the result.
     */
    private void clearGeofences(@NonNull Request request) {
        final CountDownLatch latch = new CountDownLatch(1);
        LocationServices.getGeofencingClient(request.context)
                .removeGeofences(getGeofenceIntent(request.context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(request.tag, "clearGeofences success");
                            // When removal fails or times out the stored fences are kept, so later
                            // code still finds them.
                            Sp.deleteSharedPreference(request.editor, USER_FENCE_KEY, request.tag);
                            Sp.deleteSharedPreference(request.editor, PARKED_FENCE_KEY, request.tag);
                        } else {
                            CLog.e(request.tag, "clearGeofences", task.getException());
                        }
                        latch.countDown();
                    }
                });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "clearGeofences", e);
        }
    }

    /**
     * Registers one circular fence of geofenceRadius with Play Services and waits up to ten
     * seconds. Success marks the fence created and stores it under its name, and the outcome
     * updates geofencingEnabled.
     */
    private void createGeofence(@NonNull final Request request, @NonNull final LatLngFence fence,
                                int transitionType,
                                @NonNull String reason) {

        // With device location off the call returns before changing geofencingEnabled; the message
        // is logged only when it changes.
        if (!LocationUtils.isLocationEnabled(request.context)) {
            logStatusOnce(request, "createGeofence", "location not enabled");
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // -1 when the request has no location.
        float distanceToFence = request.getCachedLocation() != null ? fence.distanceTo(request.getCachedLocation()) : -1;
        String message = "createGeofence " + reason + " geofence " + fence + " distance=" + distanceToFence;
        CLog.i(request.tag, message);
        CmtService.toast(request.context, request.tag, message, false);

        // The request id is the fence name, so a new user or parked fence is registered under the
        // same id as the one it replaces.
        Geofence.Builder geofence = new Geofence.Builder()
                .setRequestId(fence.name)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setCircularRegion(fence.lat, fence.lon, geofenceRadius);

        geofence.setTransitionTypes(transitionType);

        // Five minutes; this only affects fences watching for dwell transitions.
        geofence.setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(5));

        builder.addGeofence(geofence.build());
        // An exit fence fires at once if the device is already outside; any other fence fires at
        // once if already inside.
        builder.setInitialTrigger(transitionType != Geofence.GEOFENCE_TRANSITION_EXIT
                ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT);
        GeofencingRequest geofencingRequest = builder.build();

        final CountDownLatch latch = new CountDownLatch(1);
        // Reset before the call so that a failure or timeout leaves it false for
        // setGeofencingEnabled.
        geofenceCreated = false;
        LocationServices.getGeofencingClient(request.context)
                .addGeofences(geofencingRequest, getGeofenceIntent(request.context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            fence.setCreated(true);
                            Sp.save(request.editor, fence.name, fence, LatLngFence.class, request.tag);
                            geofenceCreated = true;
                        } else {
                            Exception ex = task.getException();
                            // Only ApiException failures carry a status code; the three listed
                            // codes are logged as warnings and other codes are not logged.
                            if (ex == null || !(ex instanceof ApiException)) {
                                CLog.e(request.tag, "createGeofence", ex);
                            } else {
                                int statusCode = ((ApiException) ex).getStatusCode();
                                if (statusCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE || statusCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES || statusCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS) {
                                    CLog.w(request.tag, "createGeofence: failure code=" + statusCode);
                                }
                            }
                        }
                        latch.countDown();
                    }
                });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "createGeofence " + e.getMessage());
        }

        // Runs after the wait whatever happened, so a timeout counts as geofencing disabled.
        setGeofencingEnabled(request, geofenceCreated);
    }

    /**
     * Logs and records a fraud telemetry event when the state changes, including its first
     * determination from null.
     */
    private void setGeofencingEnabled(@NonNull Request request, boolean newValue) {
        if (geofencingEnabled == null || newValue != geofencingEnabled) {
            CLog.i(request.tag, "onGeofencingEnabledChange", geofencingEnabled + "->" + newValue);
            TelemetryLogger.logFraudEvent(newValue ? FraudTuple.FraudEvent.GEOFENCING_ENABLED : FraudTuple.FraudEvent.GEOFENCING_DISABLED);
            geofencingEnabled = newValue;
        }
    }

    /**
     * The same request code, target and action each time, so add and remove calls refer to the
     * same PendingIntent.
     */
    private PendingIntent getGeofenceIntent(@NonNull Context context) {
        return PendingIntent
                .getBroadcast(context, 0, buildActionIntent(context, ACTION_GEOFENCE),
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * At a trip end this places the parked fence at the end location, or after a phantom trip adds
     * only a user fence there, and only when it is at least 500 m from the existing parked fence.
     */
    private void setParkedGeofence(@NonNull Request request) {
        if (!canUseGeofencing(request, "setParkedGeofence")) {
            return;
        }

        StartStopTuple startStopState = request.intent.getParcelableExtra(EXTRA_START_STOP_CHANGE);
        // A change to HIGH recording level is not a trip end, so the fence is left unchanged.
        if (startStopState.level == RecordingLevel.HIGH) {
            return;
        }

        Location currentLocation = request.getCachedLocation();
        if (currentLocation == null) {
            CLog.w(request.tag, "setParkedGeofence: trip end, but no location");
            return;
        }

        if (!startStopState.phantom) {
            // Kept in memory here and stored in preferences by createGeofence only if registration
            // succeeds.
            parkedFence = new LatLngFence(currentLocation.lat, currentLocation.lon, currentLocation.acc, PARKED_FENCE_KEY);
            createGeofence(request, parkedFence, Geofence.GEOFENCE_TRANSITION_EXIT, "TRIP_STOP");
        } else {
            // After a phantom trip with no parked fence yet, no fence is created either.
            if (parkedFence == null || parkedFence.distanceTo(currentLocation) < MAX_ALTERNATE_FENCE_RADIUS) {
                CLog.i(request.tag, "setParkedGeofence: skipping user geofence at end of phantom trip");
            } else {
                CLog.i(request.tag, "setParkedGeofence: setting user geofence at end of phantom trip");
                createUserGeofence(request, currentLocation, "TRIP_STOP");
            }
        }
    }

    /**
     * Re-registers the parked fence, from memory or else from preferences, choosing the transition
     * from where the device is now; with no stored fence and a known location it creates a new one
     * there.
     */
    private void recreateParkedGeofence(@NonNull Request request, @NonNull String reason) {
        if (!canUseGeofencing(request, "recreateParkedGeofence")) {
            return;
        }

        if (parkedFence == null) {
            parkedFence = Sp.load(PARKED_FENCE_KEY, LatLngFence.class, request.tag);
        }

        Location currentLocation = request.getCachedLocation();

        // Example: 200 m from the fence is beyond the 125 m radius, so the fence watches for
        // entry; with no location, or within the radius, it watches for exit.
        if (parkedFence != null) {
            // when already outside the parked fence, watch for entering it; otherwise for exiting
            int beliefPreRestart = currentLocation != null && parkedFence.distanceTo(currentLocation) > geofenceRadius
                    ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;

            createGeofence(request, parkedFence, beliefPreRestart, reason);
        } else if (currentLocation != null) {
            // A first parked fence at the current location, watching for exit.
            parkedFence = new LatLngFence(currentLocation.lat, currentLocation.lon, currentLocation.acc, PARKED_FENCE_KEY);
            createGeofence(request, parkedFence,
                    Geofence.GEOFENCE_TRANSITION_EXIT,
                    "INIT");
        }
    }

    /**
     * True only when a parked fence is stored and was marked created by a successful registration.
     */
    private boolean hasCreatedParkedFence(@NonNull Request request) {
        LatLngFence pf = Sp.load(PARKED_FENCE_KEY, LatLngFence.class, request.tag);
        return pf != null && pf.isCreated();
    }

    /**
     * After a parked-fence event, re-registers the stored parked fence with the opposite
     * transition, so an enter is followed by watching for exit and vice versa; test events count
     * as exits, so the fence then watches for entry.
     */
    private void flipParkedGeofence(@NonNull Request request) {
        if (request.geofenceEvent == null) {
            return;
        }

        try {
            if (!request.geofenceEvent.hasParkedFence()) {
                return;
            }

            int transitionType = request.geofenceEvent.getTransition() == Geofence.GEOFENCE_TRANSITION_ENTER
                    ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_ENTER;

            CmtService.toast(request.context, request.tag, "parked geofence " + (request.geofenceEvent.getTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit"), true);

            // Reloaded so the fence used matches what is stored.
            parkedFence = Sp.load(PARKED_FENCE_KEY, LatLngFence.class, request.tag);
            if (parkedFence == null) {
                return;
            }

            createGeofence(request, parkedFence, transitionType, "FLIP");
        } catch (Exception e) {
            CLog.e(request.tag, "flipParkedGeofence", e);
        }
    }

    /**
     * Geofencing is usable when online config allows it, network location is on, and geofencing
     * has not been recorded as disabled; a still unknown null state counts as usable.
     */
    private boolean canUseGeofencing(@NonNull Request request, @NonNull String caller) {
        if (!DetectorSettings.getInstance(request.context).isGeofenceEnabled()) {
            CLog.di(request.tag, caller, "disabled via online config");
            return false;
        }

        if (!LocationUtils.isNetworkLocationEnabled(request.context)) {
            CLog.di(request.tag, caller, "netloc not enabled");
            return false;
        } else {
            if (geofencingEnabled != null && !geofencingEnabled) {
                CLog.di(request.tag, caller, "geofence not enabled");
                return false;
            } else {
                return true;
            }

        }
    }

    /**
     * Chooses the activity-recognition interval and changes the Play Services request only when it
     * differs from the current one. Unforced calls within five minutes of the last change are
     * skipped while activity tracking is enabled in online config.
     */
    private void updateUserActivityRequests(Request request, boolean forceUpdate) {
        // Also decides the outcome below: when false the interval is always -1, which removes the
        // updates.
        boolean saveEverything = DetectorSettings.getInstance(request.context).isUserActivityEnabled();

        // Start/stop changes are never throttled; with tracking disabled the throttle is passed
        // over so that updates can still be removed.
        if (!forceUpdate
                && (request.timestampMillis - userActivityUpdateMillis) < TimeUnit.MINUTES.toMillis(5)
                && !request.action.equals(ACTION_START_STOP_CHANGED)) {
            if (saveEverything) {
                return;
            }
        }

        long interval;

        // -1 means no updates; 60000 ms applies when forced or after a driving transition was
        // entered, and an active drive overrides both with 10000 ms.
        if (!forceUpdate && !TelematicsManager.isEnteredDrivingTransition()) {
            interval = -1;
        } else {
            interval = 60000;
        }

        if (TelematicsManager.isInDrive()) {
            interval = 10000;
        }

        if (!saveEverything) {
            interval = -1;
        }

        // Example: a drive raises the interval from 60000 to 10000, so a new request is made;
        // repeating the same interval makes no call.
        if (interval != userActivityRequestMillis) {
            // Set before the call, so the throttle counts from the attempt even if it fails.
            userActivityUpdateMillis = request.timestampMillis;

            if (interval > 0) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action before
                // the new request is made.
                PendingIntent intent = PendingIntent.getBroadcast(request.context, 0,
                        buildActionIntent(request.context, ACTION_USER_ACTIVITY),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                final long requestedInterval = interval;
                final CountDownLatch latch = new CountDownLatch(1);
                ActivityRecognition
                        .getClient(request.context)
                        .requestActivityUpdates(requestedInterval, intent)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    CLog.i(request.tag, "updateUserActivityRequests: " + userActivityRequestMillis + "->" + requestedInterval);
                                    // Written from the listener thread; on failure it becomes 0,
                                    // which matches no chosen interval, so the next call retries.
                                    userActivityRequestMillis = requestedInterval;
                                } else {
                                    CLog.e(request.tag, "updateUserActivityRequests: " + userActivityRequestMillis + "->" + requestedInterval, task.getException());
                                    userActivityRequestMillis = 0;
                                }
                                latch.countDown();
                            }
                        });

                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CLog.e(request.tag, "updateUserActivityRequests", e);
                }
            } else {
                // Reached when the new interval is -1 and differs from the current value.
                removeUserActivityRequests(request, "idle");
            }
        }
    }

    /**
     * Returns true when the intent carries an activity transition result, which consumes the
     * request. A recent transition outside a drive marks the device as moving and, when recording
     * is enabled and the transition is an enter, launches with belief 1.
     */
    private boolean checkUserActivityTransition(Request request) {
        if (ActivityTransitionResult.hasResult(request.intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(request.intent);

            if (result == null) {
                CLog.w(request.tag, "checkUserActivityTransition: null result");
                // A result that cannot be read still consumes the request.
                return true;
            }

            List<ActivityTransitionEvent> transitionEvents
                    = result.getTransitionEvents();

            // Events are taken in order, and a duplicate or config-disabled event returns at once,
            // skipping any events after it in the same result.
            for (ActivityTransitionEvent activityTransitionEvent : transitionEvents) {

                UserActivityTransition transition = UserActivityTransition.create(activityTransitionEvent);
                if (transition == null) {
                    CLog.w(request.tag, "checkUserActivityTransition null transition. Event="
                            + activityTransitionEvent);
                } else {

                    UserActivityTransition lastTransition = TelematicsManager.getLastTransition();
                    // A transition equal to the last stored one and under five minutes old has
                    // already been handled.
                    if (lastTransition != null && transition.equals(lastTransition)
                            && lastTransition.ageSec < 5 * 60) {
                        // we previously reported this transition, so don't do any additional work
                        CLog.i(request.tag, "checkUserActivityTransition: ignoring duplicate "
                                + transition);
                        return true;
                    }

                    if (!DetectorSettings.getInstance(request.context).isUserActivityTransitionEnabled()) {
                        CLog.i(request.tag, "checkUserActivityTransition: Disabled via online config "
                                + transition);
                        return true;
                    }


                    // Stored even when stale, so later duplicate checks and handleRequest's
                    // five-minute test see it.
                    TelematicsManager.setLastTransition(transition);


                    // Only transitions under 300 s old act; for example one 400 s old is only
                    // logged as stale.
                    if (transition.ageSec <(5 * 60)) {
                        if (!TelematicsManager.isInDrive()) {
                            // a recent transition: clear the phantom state, mark the device as
                            // moving and optionally launch the service for a trip
                            PhoneOnlyStartDetector.getInstance(request.context).clearPhantomState("UA_TRANSITION");

                            StillnessDetector.setDeviceNotStill(request.context, request.editor, "ua_transition");

                            boolean isEnabled = BgTripUtils.isTripRecordingEnabled(request.context);

                            if (isEnabled) {
                                updateUserActivityRequests(request, true);
                                if (transition.transitionType == UserActivityTransitionType.ENTER) {
                                    launchMainService(request, 1, PhoneOnlyStartReason.UA_TRANSITION);
                                }
                            }
                        }

                        CLog.i(request.tag, "checkUserActivityTransition " + transition);
                        TelemetryLogger.logUserActivityTransition(transition);
                    } else {
                        CLog.w(request.tag, "checkUserActivityTransition "
                                + transition + " (stale)");
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes activity-recognition updates and waits up to ten seconds; success sets the requested
     * interval to -1, so updateUserActivityRequests sees no change while idle, and failure sets 0
     * so a later call retries.
     */
    private void removeUserActivityRequests(Request request, @NonNull String reason) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Built exactly as in updateUserActivityRequests, with the same request code, target and
        // action.
        PendingIntent intent = PendingIntent.getBroadcast(request.context, 0,
                buildActionIntent(request.context, ACTION_USER_ACTIVITY),
                PendingIntent.FLAG_CANCEL_CURRENT);

        ActivityRecognition.getClient(request.context)
                .removeActivityUpdates(intent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(request.tag, "removeUserActivityRequests: removed because " + reason);

                            userActivityRequestMillis = -1;
                            userActivityUpdateMillis = request.timestampMillis;
                        } else {
                            CLog.e(request.tag, "removeUserActivityRequests", task.getException());
                            userActivityRequestMillis = 0;
                        }
                        latch.countDown();
                    }
                });

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "removeUserActivityRequests", e);
        }
    }

    /**
     * Returns false when the geofence event reports an error or contains no fences. Both stored
     * fences are then reset so they get rebuilt later, and geofencing is marked disabled until a
     * successful createGeofence or an initial trigger with network location on re-enables it.
     */
    private boolean checkGeofenceSuccess(Request request) {
        boolean successful = true;
        if (request.geofenceEvent != null) {

            // isSuccessful() is true exactly when the Play Services event has an error, so that
            // case is handled as a failure here.
            if (request.geofenceEvent.isSuccessful()) {
                CLog.i(request.tag, "checkGeofenceSuccess", "geofence, error code="
                        + request.geofenceEvent.getTransition());
                successful = false;
            } else if (request.geofenceEvent.geofenceCount == 0) {
                CLog.w(request.tag, "checkGeofenceSuccess: received geofence event containing no fences and no error");
                successful = false;
            } else {
                CLog.i(request.tag, "checkGeofenceSuccess", "received geofence without error");
            }

            if (!successful) {
                // unconditionally clear the user fence--we can recreate it later...
                Sp.deleteSharedPreference(request.editor, USER_FENCE_KEY, request.tag);

                // ... and mark a stored parked fence as not created
                parkedFence = Sp.load(PARKED_FENCE_KEY, LatLngFence.class, request.tag);
                // Stored as not created, so hasCreatedParkedFence is false and the next handled
                // request recreates the parked fence.
                if (parkedFence != null) {
                    parkedFence.setCreated(false);
                    Sp.save(request.editor, parkedFence.name, parkedFence, LatLngFence.class,
                            request.tag);
                }
                setGeofencingEnabled(request, false);
            }
        }
        return successful;
    }

    /**
     * Returns false only for a network location intent that has no location and reports location
     * unavailable. A delivered location is logged and cached on the request, and an initial
     * trigger with network location on marks geofencing enabled.
     */
    private boolean checkNetworkLocationAvailability(Request request) {
        boolean netLocAvailable = true;

        if (request.action.equals(ACTION_NETLOC)) {
            // Both extracts return null when the intent has no such data.
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(request.intent);
            android.location.Location rawLocation = null;

            LocationResult result = LocationResult.extractResult(request.intent);
            if (result != null) {
                rawLocation = result.getLastLocation();
            }

            if (rawLocation != null) {
                // if we're given a location, then clearly it's available
                request.editor.putLong(BG_TRIP_LOCATION_RECEIVED_MILLIS_LONG, request.uptimeMillis);
                // Counts as a receipt for the hourly refresh in refreshNetLocationRequest.
                netLocUpdateMillis = request.timestampMillis;
                Location location = new Location(rawLocation, LocationSource.NETLOC);
                TelemetryLogger.logLocation(location);
                request.setCachedLocation(location);
            } else if (availability != null && !availability.isLocationAvailable()) {
                // if not given a location and are told it isn't available, accept that value
                netLocAvailable = false;
            }
        }

        boolean isNetLocEnabled = LocationUtils.isNetworkLocationEnabled(request.context);

        if (!netLocAvailable) {
            // Divided by 1000, so the value is in seconds; -1 means no request or removal has been
            // made yet.
            long millisSinceLastRequest = -1;
            if (netLocRequestMillis > 0) {
                millisSinceLastRequest = (request.timestampMillis - netLocRequestMillis) / 1000;
            }

            CLog.i(request.tag, "checkNetworkLocationAvailability: unavailable. requested/removed "
                    +
                    millisSinceLastRequest + "s ago, isEnabled=" + isNetLocEnabled);

            // For example, a request made 30 s ago is over the 10 s limit, so the
            // activity-recognition interval is re-evaluated while network location is on.
            if (millisSinceLastRequest > 10 && isNetLocEnabled) {
                updateUserActivityRequests(request, true);
            }
        }

        if (!isNetLocEnabled) {
            netLocUpdateMillis = 0;
            CLog.i(request.tag, "checkNetworkLocationAvailability", "netloc not enabled");
        } else {
            // Only initial triggers turn geofencing back on here.
            if (request.initialTrigger) {
                setGeofencingEnabled(request, true);
            }
        }
        return netLocAvailable;
    }

    /**
     * Renews the network location subscription when nothing was received or requested within the
     * last hour; a value of 0 makes the next call renew at once.
     */
    private void refreshNetLocationRequest(Request request) {
        if (request.timestampMillis - netLocUpdateMillis >= 3600000L) {
            requestOrRemoveLocationUpdates(request, true);
        }
    }

    private void removeNetLocationUpdates(Request request) {
        requestOrRemoveLocationUpdates(request, false);
    }

    /**
     * Requests or removes balanced-power network location updates through the shared NETLOC
     * PendingIntent and waits up to ten seconds. With network location off it only resets state,
     * and a config-disabled request becomes a removal.
     */
    private void requestOrRemoveLocationUpdates(final Request request, boolean setNewRequest) {
        if (!LocationUtils.isNetworkLocationEnabled(request.context)) {
            logStatusOnce(request, "requestOrRemoveLocationUpdates", "not enabled");
            netLocUpdateMillis = 0;
            return;
        }

        if (!DetectorSettings.getInstance(request.context).isNetLocEnabled() && setNewRequest) {
            logStatusOnce(request, "requestOrRemoveLocationUpdates", "Disabled via online config");
            setNewRequest = false;
        }

        // FLAG_CANCEL_CURRENT cancels the previous PendingIntent for this action, so updates
        // registered with it stop.
        PendingIntent networkPendingIntent = PendingIntent.getBroadcast(request.context, 0,
                buildActionIntent(request.context, ACTION_NETLOC),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Set on every attempt, success or not, and used by checkNetworkLocationAvailability.
        netLocRequestMillis = request.timestampMillis;

        final CountDownLatch latch = new CountDownLatch(1);
        if (setNewRequest) {
            // Updates every 15 minutes, no more than once a minute, and only after moving at least
            // 150 m.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setFastestInterval(60000L)
                    .setSmallestDisplacement(150.0F)
                    .setInterval(15 * 60 * 1000L);


            LocationServices
                    .getFusedLocationProviderClient(request.context)
                    .requestLocationUpdates(locationRequest, networkPendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Counts as a receipt, so refreshNetLocationRequest waits an hour
                                // from a successful request.
                                netLocUpdateMillis = request.timestampMillis;
                                logStatusOnce(request, "requestOrRemoveLocationUpdates", "started");
                            } else {
                                CLog.e(request.tag, "requestOrRemoveLocationUpdates", task.getException());
                            }
                            latch.countDown();
                        }
                    });
        } else {
            LocationServices.getFusedLocationProviderClient(request.context)
                    .removeLocationUpdates(networkPendingIntent)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                logStatusOnce(request, "requestOrRemoveLocationUpdates", "stopped");
                                netLocUpdateMillis = 0;
                            } else {
                                CLog.e(request.tag, "requestOrRemoveLocationUpdates: stop failed", task.getException());
                            }
                            latch.countDown();
                        }
                    });
        }

        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.tag, "requestOrRemoveLocationUpdates", e);
        }
    }

    /**
     * Meters from the location cached at the last WiFi intent to the current one, or -1 when there
     * is no WiFi location, WiFi is connected again, or the request has no location.
     */
    private float getDistanceFromWiFiLoss(@NonNull Request request) {
        if (lastWifiLocation == null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "no prior location");
            return -1;
        }

        // A non-null BSSID means WiFi is connected, so no distance from a WiFi loss applies.
        if (ConnectionManager.get(request.context).getWiFiBssid() != null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "reconnected to WiFi");
            return -1;
        }

        Location currentLocation = request.getCachedLocation();
        if (currentLocation == null) {
            CLog.di(request.tag, "getDistanceFromWiFiLoss", "no current location");
            return -1;
        }

        float distanceToInMeters = lastWifiLocation.distanceTo(currentLocation);
        CLog.di(request.tag, "getDistanceFromWiFiLoss", "distance=" + distanceToInMeters);
        return distanceToInMeters;
    }

    /**
     * Reads an activity recognition result from the intent. A repeat of the last activity gives
     * null; a new one is logged, can clear stillness, and is stored with its uptime. An intent
     * without a result also gives null.
     */
    private UserActivity extractUserActivity(Request request) {
        if (ActivityRecognitionResult.hasResult(request.intent)) {
            UserActivity ua = UserActivity.create(ActivityRecognitionResult.extractResult(request.intent));

            if (ua.isDuplicate(lastUserActivity)) {
                ua = null;
            } else {
                recordUserActivity(ua);

                // Example: a still confidence of 80 is under 95, so a device reported still is
                // marked not still.
                if (ua.isStillConfidence < 95
                        && StillnessDetector.get(request.context).isStill()) {
                    StillnessDetector.setDeviceNotStill(request.context, request.editor, "ua");
                }

                lastUserActivity = ua;
                // Written to the request's editor, so it is committed after processing finishes.
                request.editor.putLong(BG_TRIP_UA_RECEIVED_MILLIS_LONG, request.uptimeMillis);
                return ua;
            }
            return ua;
        }

        CLog.w(request.tag, "saveUserActivity: no content");
        return null;
    }

    /**
     * Returns the fix from a passive location intent only when online config allows it, the
     * provider is GPS and the fix has a speed; network fixes or fixes without speed give null.
     */
    private android.location.Location extractPassiveGps(@NonNull Request request) {
        if (!DetectorSettings.getInstance(request.context).isOnlineEnabled()) {
            return null;
        }

        try {
            Bundle b = request.intent.getExtras();
            if (b != null && b.containsKey(LocationManager.KEY_LOCATION_CHANGED)) {
                android.location.Location location = (android.location.Location) b.get(LocationManager.KEY_LOCATION_CHANGED);
                // getProvider() is called on the fix here, and any exception while reading the
                // extras is logged and gives null.
                if (location != null && location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.hasSpeed()) {
                    return location;
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "extractPassiveGps", e);
        }
        return null;
    }

    /**
     * Shows the background-restricted notification when background running is restricted and power
     * save is off, and hides it otherwise; a null from isBackgroundRestricted leaves it as it is.
     */
    private void updateBackgroundRestrictedNotification(@NonNull Request request) {
        Boolean backgroundRestricted = BgTripUtils.isBackgroundRestricted(request.context);
        if (backgroundRestricted == null) {
            return;
        }

        if (!backgroundRestricted || BgTripUtils.isInPowerSave(request.context)) {
            if (backgroundRestrictedNotified) {
                ServiceNotificationManager.getInstance(request.context).hide(ServiceNotificationType.BACKGROUND_RESTRICTED);
                backgroundRestrictedNotified = false;
            }
        } else {
            if (!backgroundRestrictedNotified) {
                CLog.i(request.tag, "Notifying user background restricted");
                ServiceNotificationManager.getInstance(request.context).show(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
                backgroundRestrictedNotified = true;
            }
        }
    }

    /**
     * Logs the activity to telemetry; null is skipped.
     */
    private void recordUserActivity(UserActivity ua) {
        if (ua != null) {
            TelemetryLogger.logUserActivity(ua);
        }
    }

    /**
     * Skips a location equal to the last one logged, so repeated GPS intents with the same fix are
     * logged once.
     */
    private void recordLocation(@NonNull Request request, Location location) {
        if (location != null && !location.equals(lastRecordedLocation)) {
            lastRecordedLocation = location;
            TelemetryLogger.logLocation(lastRecordedLocation);
        }
    }

    // returns true if the intent is for a source that is disabled by online config
    private boolean isSourceDisabled(@NonNull Request request) {
        // Each action is checked against its own online-config switch; passive GPS follows the
        // online switch, and actions not listed are never dropped here.
        if (request.action.equals(ACTION_USER_ACTIVITY)
                && !DetectorSettings.getInstance(request.context).isUserActivityEnabled()) {
            return true;
        }
        if (request.action.equals(ACTION_NETLOC)
                && !DetectorSettings.getInstance(request.context).isNetLocEnabled()) {
            return true;
        }
        if (request.action.equals(ACTION_GEOFENCE)
                && !DetectorSettings.getInstance(request.context).isGeofenceEnabled()) {
            return true;
        }
        if (request.action.equals(ACTION_BT_AUTO)
                && !DetectorSettings.getInstance(request.context).isBtAutoEnabled()) {
            return true;
        }
        if (request.action.equals(ACTION_GPS)
                && !DetectorSettings.getInstance(request.context).isOnlineEnabled()) {
            return true;
        }
        if (request.action.equals(ACTION_WIFI)
                && !DetectorSettings.getInstance(request.context).isWifiEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * A null value removes the key and logs a return to OK; a non-null value is logged and written
     * when it changes. A restart logs and writes even when nothing changed.
     */
    private void updateStatusPref(@NonNull Request request, String fnName, String prefName, String prefValue) {
        String previous = request.prefs.getString(prefName, null);
        if (prefValue == null) {
            if (previous != null || request.restarted) {
                CLog.i(request.tag, fnName + " " + previous + "->OK");
                request.editor.remove(prefName);
            }
        } else if (previous == null || !prefValue.equals(previous) || request.restarted) {
            CLog.w(request.tag, fnName + " " + (previous == null ? "OK" : previous)
                    + "->" + prefValue);
            request.editor.putString(prefName, prefValue);
        }
    }

    /**
     * Logs only when the text differs from the last text logged for the same function name, so for
     * example a repeated "not enabled" appears once until another status is logged.
     */
    private void logStatusOnce(@NonNull Request request, @NonNull String fnName, @NonNull String text) {
        if (!text.equals(loggedStatus.get(fnName))) {
            loggedStatus.put(fnName, text);
            CLog.i(request.tag, fnName + ": " + text);
        }
    }

    /**
     * Explicit intent to BgTripReceiver with the given action, used for every PendingIntent
     * registered with Play Services.
     */
    private static Intent buildActionIntent(@NonNull Context context, @NonNull String action) {
        Intent intent = new Intent(context, BgTripReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private String normalizeAction(Intent intent) {
        // BOOT_COMPLETED is mapped to ACTION_RESTART, unknown actions to ACTION_BOOTSTRAP
        if (intent != null) {
            // Example: a null intent or an unknown action becomes ACTION_BOOTSTRAP, which makes
            // the request an initial trigger.
            String action = intent.getAction();

            if (ACTION_GEOFENCE.equals(action)
                    || ACTION_USER_ACTIVITY.equals(action)
                    || ACTION_USER_ACTIVITY_TRANSITION.equals(action)
                    || ACTION_GPS.equals(action)
                    || ACTION_NETLOC.equals(action)
                    || ACTION_START_STOP_CHANGED.equals(action)
                    || ACTION_WIFI.equals(action)
                    || ACTION_BT_AUTO.equals(action)) {
                return action;
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                return ACTION_RESTART;
            } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
                return action;
            }
        }
        return ACTION_BOOTSTRAP;
    }

    /**
     * Passes the original intent on to in-process listeners; the action-normalized form is not
     * sent.
     */
    private void broadcastLocally(Request request) {
        if (request.intent != null) {
            LocalBroadcastManager.getInstance(request.context).sendBroadcast(request.intent);
        }
    }

    /**
     * Bundles up properties of a Google Play Services geofence triggering event.
     */
    class GeofenceEvent {
        /**
         * null for test events and when GeofencingEvent.fromIntent returns null.
         */
        private final GeofencingEvent geofencingEvent;
        private final boolean hasParkedFence;
        /**
         * Number of triggering fences; 0 makes checkGeofenceSuccess treat the event as failed.
         */
        private final int geofenceCount;

        GeofenceEvent(Intent intent) {
            // A test intent stands for a single parked-fence event with no Play Services data.
            if (intent.hasExtra("com.talvario.bgtripdetector.extra.IS_TEST_GEOFENCE")) {
                geofencingEvent = null;
                hasParkedFence = true;
                geofenceCount = 1;
            } else {
                geofencingEvent = GeofencingEvent.fromIntent(intent);

                if (geofencingEvent != null) {
                    List<Geofence> fences = geofencingEvent.getTriggeringGeofences();

                    boolean foundParked = false;
                    if (fences != null) {
                        // The parked fence is found by its request id among the triggering fences.
                        for (Geofence fence : fences) {
                            if (PARKED_FENCE_KEY.equals(fence.getRequestId())) {
                                foundParked = true;
                            }
                        }
                    }
                    hasParkedFence = foundParked;

                    geofenceCount = fences != null ? fences.size() : 0;
                } else {
                    hasParkedFence = false;
                    geofenceCount = 0;
                }
            }
        }

        /**
         * Test events report an exit.
         */
        int getTransition() {
            return geofencingEvent != null ? geofencingEvent.getGeofenceTransition() : Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        int getErrorCode() {
            return geofencingEvent != null ? geofencingEvent.getErrorCode() : Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        /**
         * Ids of the triggering fences; a test event gives just the parked fence id.
         */
        List<String> getFenceIds() {
            List<String> ids = new ArrayList<>();
            if (geofencingEvent != null) {
                for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
                    ids.add(fence.getRequestId());
                }
            } else {
                // a test geofence event stands for the parked fence
                ids.add(PARKED_FENCE_KEY);
            }

            return ids;
        }

        /**
         * True when the Play Services event has an error; always false for test events.
         */
        boolean isSuccessful() {
            return geofencingEvent != null ? geofencingEvent.hasError() : false;
        }

        boolean hasParkedFence() {
            return hasParkedFence;
        }
    }

    /**
     * One queued wakeup, with the time, authentication and detector settings captured when it was
     * enqueued. Its editor collects every preference change made while it is processed, and the
     * worker thread applies them all afterwards.
     */
    class Request {
        final String tag;
        final Context context;
        final Intent intent;
        /**
         * Must be released exactly once: by the worker after processing, or at once by enqueue for
         * a dropped duplicate.
         */
        final PendingTask callback;
        final boolean serviceRunning;
        final String action;
        final long timestampMillis;
        final long uptimeMillis;

        final boolean tagDetectorMode;
        final GeofenceEvent geofenceEvent;

        final boolean authenticated;
        final boolean svrEnabled;

        final SharedPreferences prefs;
        final SharedPreferences.Editor editor;
        /**
         * True for a bootstrap action and for the first request built after the detector was
         * created.
         */
        final boolean initialTrigger;
        /**
         * True only for BOOT_COMPLETED intents, which normalizeAction maps to ACTION_RESTART.
         */
        final boolean restarted;

        /**
         * Set both by the worker thread and by Play Services listeners, so its accessors are
         * synchronized.
         */
        private Location cachedLocation = null;


        Request(Context context, Intent intent, PendingTask callback) {
            // The tag includes the callback id so log lines can be matched to a request.
            this.tag = "BgTripDetector-" + callback.id;
            this.context = context;
            this.intent = intent;
            this.callback = callback;
            this.serviceRunning = CmtService.isRunning();


            action = normalizeAction(intent);

            // Wall-clock time used for every throttle and interval comparison while handling this
            // request.
            timestampMillis = System.currentTimeMillis();
            uptimeMillis = SystemClock.uptimeMillis();

            // Captured at enqueue time; later config changes do not affect requests already
            // queued.
            tagDetectorMode = (appConfig.getActiveDriveDetector() == DriveDetectorType.TAG);

            if (action.equals(ACTION_GEOFENCE)) {
                geofenceEvent = new GeofenceEvent(intent);
            } else {
                geofenceEvent = null;
            }

            authenticated = appConfig.isAuthenticated();
            svrEnabled = appConfig.isSvrEnabled();

            prefs = Sp.get(context);
            // One editor per request, shared by every step, and applied by the worker only after
            // processing finishes.
            editor = prefs.edit();

            // Synchronized on the detector so that, when requests are built on several threads,
            // only one claims the first-request flag.
            synchronized (BgTripDetector.this) {
                this.initialTrigger = action.equals(ACTION_BOOTSTRAP) || firstRequest;
                firstRequest = false;
            }

            restarted = action.equals(ACTION_RESTART);
        }

        synchronized Location getCachedLocation() {
            return cachedLocation;
        }

        synchronized void setCachedLocation(Location location) {
            this.cachedLocation = location;
        }

        /**
         * Used in the duplicate-drop log; shows the raw intent action.
         */
        @Override
        public String toString() {
            if (intent == null) {
                return "no_intent";
            } else if (intent.getAction() == null) {
                return "no_action";
            } else {
                return intent.getAction();
            }
        }


        /**
         * Requests are equal when both intents are null or their raw actions match, extras aside;
         * enqueue uses this to drop duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Request request = (Request) o;

            if (intent == null && request.intent == null) return true;
            if (intent == null || request.intent == null) return false;

            if (intent.getAction() != null) {
                return intent.getAction().equals(request.intent.getAction());
            } else {
                return (request.intent.getAction() == null);
            }
        }

        /**
         * LinkedBlockingQueue.contains uses only equals, so this value plays no part in dropping
         * duplicates.
         */
        @Override
        public int hashCode() {
            return intent != null ? intent.hashCode() : 0;
        }
    }
}
