/*
 * Watches screen-change times while panic is enabled, a tag is connected and fine location is
 * granted, and counts how many fall inside a short window, ignoring bursts while the proximity
 * sensor reads near. A trigger latches panicStartMillis, optionally waits the configured delay
 * through message 9009, then turns on GPS and queues a start alert; schedulePing() posts message
 * 9005 every PING_DELAY, and each ping() packs new fixes into further alerts until
 * alarmPeriodMillis ends the panic. Alerts wait in pendingAlerts until sendPendingAlerts()
 * delivers them in order, and state changes are shown through the PANIC_BUTTON notification.
 */
package com.talvario.drivewell.service.panic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.DriveComponent;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.appserver.PanicButtonAlertTask;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/***
 * Detects a panic gesture from rapid screen changes and sends panic alerts with locations.
 */
public class PanicButtonManager extends DriveComponent implements SensorEventListener, LocationListener {

    private static final String TAG = "PanicButtonManager";
    /**
     * Also the longest gap between the two newest screen changes for which detection goes on.
     */
    private static final int PING_DELAY = 10000; // milliseconds
    /**
     * Used only to keep old or empty history slots out of the log line.
     */
    private static final int IDLE_TIMEOUT = 300000; // milliseconds

    private final int historySize = 20; // a maximum of 20 screen changes is stored
    /**
     * The newest time sits at index 0 and shifts right on each accepted change; 0 marks an empty
     * slot, whose elapsed time is then the whole clock value, so it ends any run.
     */
    private final long[] screenChangeTimes = new long[historySize];
    private final float nearThreshold = 1f; // in cm
    /**
     * Alerts stay here until sendPendingAlerts() succeeds; every access is under the object's
     * lock.
     */
    private final Deque<com.talvario.drivewell.common.PanicAlert> pendingAlerts = new ArrayDeque<com.talvario.drivewell.common.PanicAlert>();
    private final List<com.talvario.drivewell.service.tuple.Location> pendingLocations = new ArrayList<com.talvario.drivewell.service.tuple.Location>();
    private final Configuration configuration;
    /**
     * Overwritten in reloadSettings(), where the preference default is 5.
     */
    private int alarmCount = 3; // default
    private long alarmWindowMillis = 8000;
    private long alarmPeriodMillis = 300000;
    private long minScreenChangeMillis = 100;
    private long panicStartMillis = 0; // we maintain this as a state so we can latch for a while once triggered
    private boolean alertSent = false;
    private boolean sensorRegistered = false;
    /**
     * -1 until the sensor reports; any negative value counts as not near.
     */
    private float proximity = -1;
    private PanicAlert.UserAction userAction;
    /**
     * Null until the constructor's first reloadSettings(); after that it holds the last applied
     * enabled state.
     */
    private Boolean lastEnabled;

    public PanicButtonManager(Context context, Handler handler) {
        super(context, handler);
        configuration = AppConfiguration.getConfiguration(context);
        reloadSettings();
    }

    public void reloadSettings() {
        boolean enabled = configuration.isPanicButtonEnabled();

        SharedPreferences preferences = Sp.get();
        alarmCount = AppConfiguration.getPreferenceAsPositiveInteger(preferences, 5, "panic_button_count_for_alarm", "5");
        alarmWindowMillis = AppConfiguration.getPreferenceAsLong(preferences, 8000, "panic_button_millis_for_alarm", "8000");
        alarmPeriodMillis = AppConfiguration.getPreferenceAsLong(preferences, 300000, "panic_button_alarm_period", "300000");
        minScreenChangeMillis = AppConfiguration.getPreferenceAsLong(preferences, 100, "panic_button_min_elapsed_screen_change", "100");

        // On later calls, an unchanged enabled state returns here and skips the fraud-log check
        // below; a change resets the detection state.
        if (lastEnabled != null) {
            if (enabled == lastEnabled) {
                return;
            } else {
                boolean wasActive = isPanicActive();
                resetState();
                // Disabling during a pending or active panic cancels the delayed send and the next
                // ping and releases GPS.
                if (!enabled && lastEnabled) {
                    if (wasActive) {
                        handler.removeMessages(9009); // delayed send
                        handler.removeMessages(9005); // pending ping
                        stopPanic();
                    }
                }
            }
        }
        lastEnabled = enabled;

        // The last logged state is persisted, so a fraud event is logged only when enabled differs
        // from it, not on every reload or restart.
        boolean oldValue = preferences.getBoolean("PANIC_BUTTON_LAST_FRAUD_LOG", false);
        if (enabled != oldValue) {
            TelemetryLogger.logFraudEvent((enabled) ? FraudTuple.FraudEvent.PANIC_ALERT_ON : FraudTuple.FraudEvent.PANIC_ALERT_OFF);
            preferences.edit().putBoolean("PANIC_BUTTON_LAST_FRAUD_LOG", enabled).apply();
        }
    }

    private boolean isPanicActive() {
        return panicStartMillis != 0;
    }

    public void ping() {
        // ends the panic once the alarm period is over, otherwise queues an alert with the
        // locations collected since the last ping
        if (!isPanicActive()) {
            return;
        }

        long now = Clock.now();
        // With the default period of 300000 ms and a ping every 10 s, about 30 pings run before
        // the panic ends.
        if (now - panicStartMillis > alarmPeriodMillis) {
            CLog.i(TAG, "ping: ending panic");
            stopPanic();
        } else {
            // An alert is queued only when GPS has delivered fixes since the last ping, and the
            // list is cleared once those fixes are added to the alert.
            if (pendingLocations.size() > 0) {
                PanicAlert panicAlert = TagStatusManager.get(context).getPanicAlert(now);
                panicAlert.setUserAction(userAction);
                panicAlert.addLocations(pendingLocations);
                CLog.i(TAG, "ping " + panicAlert);
                pendingLocations.clear();
                synchronized (this) {
                    pendingAlerts.addLast(panicAlert);
                }
                broadcastNetworkPriority();

            }
            // Each ping schedules the next, so pings go on until stopPanic().
            schedulePing();
        }
    }

    /**
     * Pending alerts stay queued, so alerts already built are still sent after the panic ends.
     */
    private void stopPanic() {
        setGpsActive(false);
        resetState();
        userAction = null;
        notifyPanicState(3); // idle
    }

    public void checkScreenChange() {
        // The constructor sets lastEnabled, so this unboxing does not meet null.
        if (!lastEnabled) {
            return;  // protect against code that doesn't verify that we're enabled
        }
        if (isPanicActive()) {
            return;  // we've already latched on
        }
        if (!TagStatusManager.get(context).isConnected()) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context,
                                               Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return; // don't bother
        }
        // Location permission is checked because a panic requests GPS updates.
        long now = Clock.now();
        if (shouldTriggerPanic(now)) {
            startPanicWithDelay(now);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Android reports the proximity distance in centimetres in values[0]; an empty array
        // stores -1, which is read as unknown.
        proximity = (event.values.length > 0) ? event.values[0] : -1f;
    }

    private void schedulePing() {
        // Removing first keeps at most one ping message pending.
        handler.removeMessages(9005); // ping
        handler.sendEmptyMessageDelayed(9005, PING_DELAY);
    }

    /**
     * Queues a suppress alert so the cancellation is reported too. stopPanic() releases GPS and
     * clears panicStartMillis so a new gesture can trigger again.
     */
    public void cancelPanic() {
        CLog.i(TAG, "Cancelling panic");
        // Dropping the delayed send means a cancel during the delay queues only the suppress
        // alert.
        handler.removeMessages(9009); // delayed send
        PanicAlert panicAlert = TagStatusManager.get(context).getPanicAlert(Clock.now());
        panicAlert.setUserAction(PanicAlert.UserAction.suppress);
        synchronized (this) {
            pendingAlerts.addLast(panicAlert);
        }
        broadcastNetworkPriority();
        stopPanic();
    }

    private void startPanicWithDelay(long now) {
        long delay = configuration.getPanicButtonDelayBeforeSending();
        // Note that we set panicStartMillis here although we're really not in panic mode until
        // triggerPanic runs.  This is because panicStartMillis is also used to make sure we don't restart
        // a pending panic
        panicStartMillis = now;
        if (delay > 0) {
            CLog.i(TAG, "Starting panic alert with delay " + delay);
            handler.removeMessages(9009); // delayed send
            handler.sendEmptyMessageDelayed(9009, delay);
            notifyPanicState(4); // pending
        } else {
            CLog.i(TAG, "Starting panic alert with no delay");
            // Passing null leaves the start alert without a user action.
            triggerPanic(null);
        }
    }

    public void triggerPanic(PanicAlert.UserAction userAction) {
        // Removing the delayed send means a direct call during the delay does not later build a
        // second start alert.
        handler.removeMessages(9009); // delayed send
        long now = Clock.now();
        // keep the start time already set by startPanicWithDelay
        if (panicStartMillis == 0) {
            panicStartMillis = now;
        }
        this.userAction = userAction;
        schedulePing();
        setGpsActive(true);

        PanicAlert panicAlert = TagStatusManager.get(context).getPanicAlert(now);
        panicAlert.setUserAction(userAction);
        // A null location still queues the start alert, only without locations.
        com.talvario.drivewell.service.tuple.Location initialLocation = LocationUtils.getUserLocation(context);
        if (initialLocation != null) {
            List<com.talvario.drivewell.service.tuple.Location> ls = new ArrayList<com.talvario.drivewell.service.tuple.Location>();
            ls.add(initialLocation);
            panicAlert.addLocations(ls);
        }
        CLog.i(TAG, "start " + panicAlert);

        synchronized (this) {
            pendingAlerts.addLast(panicAlert);
        }
        broadcastNetworkPriority();
        notifyPanicState(0); // active
    }

    private void notifyPanicState(int state) {
        notificationManager.show(ServiceNotificationType.PANIC_BUTTON, state);
    }

    private boolean shouldTriggerPanic(long now) {
        boolean retval = false;

        // The gap is measured against the newest stored change before the shift, so a dropped
        // change is not recorded and does not move the history.
        long elapsedSinceLast = now - screenChangeTimes[0];
        if (minScreenChangeMillis > 0 && elapsedSinceLast < minScreenChangeMillis) {
            // drop screen changes that follow the previous one too closely
            CLog.i(TAG, "Dropping screen change " + elapsedSinceLast);
            return false;
        }

        for (int i = historySize - 1; i > 0; i--) {
            screenChangeTimes[i] = screenChangeTimes[i - 1];
        }
        screenChangeTimes[0] = now;
        long[] elapsed = new long[historySize];

        for (int i = 0; i < historySize; i++) {
            elapsed[i] = now - screenChangeTimes[i];
        }

        // Registered on every accepted change, even the first of a burst, so a reading can arrive
        // before later changes are judged.
        registerProximity();

        if (elapsed[1] > PING_DELAY) {
            // the previous screen change is not recent, so there's no panic
            return retval;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("elapsed: ");
        for (int i = 0; i < elapsed.length; i++) {
            if (elapsed[i] < IDLE_TIMEOUT) {
                sb.append(elapsed[i] + " ");
            }
        }
        sb.append("prox=" + proximity);
        // A near reading, from 0 up to just under 1 cm, clears the history, so the burst has to
        // start over.
        if (proximity >= 0 && proximity < nearThreshold) {
            // something is near the proximity sensor: no panic, and forget the screen changes
            clearScreenHistory();
        } else {
            int i;
            // Counts consecutive changes, newest first, that lie within alarmWindowMillis. With
            // the defaults 5 and 8000, changes 0, 1000, 2500, 4000 and 6000 ms ago followed by one
            // 20000 ms ago stop at i = 5, and 5 >= 5 triggers; if the fifth change were 9000 ms
            // ago, the count would stop at i = 4 and not trigger.
            for (i = 0; i < historySize; i++) {
                if (elapsed[i] > alarmWindowMillis) {
                    break;
                }
            }
            retval = (i >= alarmCount);
        }
        sb.append(" panic=" + retval);
        CLog.i(TAG, sb.toString());

        return retval;
    }

    /**
     * Does not touch GPS, handler messages or pending alerts; stopPanic() and reloadSettings()
     * handle those.
     */
    private void resetState() {
        panicStartMillis = 0;
        clearScreenHistory();
        pendingLocations.clear();
        alertSent = false;
    }

    private void clearScreenHistory() {
        for (int i = 0; i < historySize; i++) {
            screenChangeTimes[i] = 0;
        }
    }

    private void setGpsActive(boolean activate) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (activate) {
            // Requests every GPS fix with no minimum time or distance, and the fixes arrive in
            // onLocationChanged().
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } else {
            locationManager.removeUpdates(this);
        }
        CLog.i(TAG, "changeGpsState activate=" + activate);
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // A sample is dropped when either coordinate is exactly 0.0, not only at the (0,0) point.
        if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
            CLog.i(TAG, "Dropping questionable location sample " + location); // really trying to catch the (0,0) bogons!
        } else {
            pendingLocations.add(new com.talvario.drivewell.service.tuple.Location(location, LocationSource.GPS));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    void broadcastNetworkPriority() {
        Intent intent = new Intent("com.talvario.action.START_PRIORITY_NETWORK_THREAD");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    void registerProximity() {
        // schedules the proximity sensor to be released after 10 seconds
        handler.removeMessages(9006); // stop proximity
        // Each call pushes the release back, so the sensor stays on until 10 s after the last
        // accepted screen change.
        handler.sendEmptyMessageDelayed(9006, 10000);

        if (sensorRegistered) {
            return;
        }

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorRegistered = true;
    }

    public void unregisterProximity() {
        // Does nothing when no listener is registered.
        if (!sensorRegistered) {
            return;
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        sensorRegistered = false;
    }

    public boolean sendPendingAlerts() {
        // attempts to send out any pending alerts
        // returns true if a send failed and alerts are still left to send

        int count;
        synchronized (this) {
            // The count is only a snapshot for logging; the loop below also sends alerts queued
            // while it runs.
            count = pendingAlerts.size();
        }
        if (count == 0) {
            return false;
        }
        int success = 0;
        while (true) {
            com.talvario.drivewell.common.PanicAlert req;
            synchronized (this) {
                // Peeks and removes only after success, so a failed alert stays at the head and
                // order is kept for the next attempt.
                req = pendingAlerts.peekFirst();
            }
            if (req == null) break;
            PanicButtonAlertTask task = new PanicButtonAlertTask(context, req);
            // A blocking network call made outside the lock, so new alerts can still be queued
            // meanwhile.
            NetworkResultStatus err = task.makeRequest();

            if (err == NetworkResultStatus.SUCCESS) {
                success++;

                if (!alertSent) { // notify on the first alert only, not on subsequent alerts
                    if (req.getUserAction() != com.talvario.drivewell.common.PanicAlert.UserAction.suppress) {
                        notifyPanicState(1); // alerted
                    }
                    alertSent = true;
                }
                synchronized (this) {
                    pendingAlerts.pollFirst();
                }
            } else {
                CLog.i(TAG, "sendPanicAlerts sent " + success + "/" + count +
                        " error=" + err + " request=" + req);
                // A failed suppress alert shows no error, just as a successful one shows no
                // alerted state.
                if (req.getUserAction() != com.talvario.drivewell.common.PanicAlert.UserAction.suppress) {
                    notifyPanicState(-1); // error
                }
                return true;
            }
        }
        CLog.i(TAG, "sendPanicAlerts sent " + success + "/" + count);
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
