/*
 * Turns BLE tag sightings into alerts and uploads. onTagScanned holds back repeats per MAC
 * address, then startAlert pushes a beacon event to the filter engine and shows the alert
 * notification. With fine-location permission, startAlert also requests location updates and sets
 * a timeout alarm, both delivered as broadcasts to SvrReceiver. Those broadcasts come back into
 * endAlert, which picks a location and hands it to scheduleUpload; that stops the updates and the
 * alarm and queues a one-off SvrUploadJobService job. The singleton keeps the last-alert times per
 * tag and lastEndTime, which stops one alert from being uploaded twice.
 */
package com.talvario.drivewell.service.svr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.tag.TagScanListener;
import com.talvario.drivewell.service.types.SvrBeaconType;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SvrTagHandler implements TagScanListener {
    private static final String ACTION_LOCATION = "com.talvario.svr.action.ACTION_LOCATION";
    private static final String ACTION_TIMEOUT = "com.talvario.svr.action.ACTION_TIMEOUT";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Created on the first getInstance call and shared by the receiver and the scanner, so
     * lastSeenByMac and lastEndTime live only as long as the process.
     */
    private static SvrTagHandler instance; // singleton
    /**
     * Maps a lowercased MAC address to the phone time of that tag's last alert, not its last
     * sighting.
     */
    private final Map<String, Long> lastSeenByMac;
    private final Context appContext;
    // suppressPeriod is the minimal time interval after which we should notify about the same tag
    private final long suppressPeriod;
    /**
     * In milliseconds, it sets both how long location updates are requested and when the timeout
     * alarm fires; the default is 120000 ms, or 2 minutes.
     */
    private final long locationTimeout;
    /**
     * Compared with each alert's ts, and only the most recent one is remembered; 0 means nothing
     * has been queued yet.
     */
    private long lastEndTime; // ts of the last scheduled upload

    private SvrTagHandler(Context appContext) {
        lastSeenByMac = new HashMap<>();
        lastEndTime = 0L;
        // Preferences can override both periods; the default 1000 * 30 * 30 is 900000 ms, so one
        // tag alerts at most once per 15 minutes.
        suppressPeriod = AppConfiguration.getPreferenceAsLong(Sp.get(appContext), 1000 * 30 * 30, "svr_suppress_period", "" + 1000 * 30 * 30);
        locationTimeout = AppConfiguration.getPreferenceAsLong(Sp.get(appContext), 1000 * 60 * 2, "svr_location_timeout", "" + 1000 * 60 * 2);
        // The application context is kept so that the long-lived singleton holds no shorter-lived
        // context.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; after that, the
     * context argument is ignored.
     */
    public synchronized static SvrTagHandler getInstance(Context appContext) {
        if (instance == null) {
            instance = new SvrTagHandler(appContext);
        }
        return instance;
    }

    /**
     * Afterwards no MAC has a last-alert time, so the next scan of any tag alerts at once.
     */
    public void clearSeenTags() {
        lastSeenByMac.clear();
    }

    /**
     * @return true if these tags should be counted.
     */
    @Override
    public boolean validateTag(BluetoothDevice device, byte[] bytes, int rssi) {
        // Every scanned tag is accepted.
        return true;
    }

    @Override
    public void onTagScanned(BluetoothDevice device, byte[] bytes) {
        // first check if this alert has been seen/raised within the suppress period
        String mac = device.getAddress().toLowerCase(Locale.US);
        long timeNow = Clock.now();

        // Long.MAX_VALUE marks a tag that has not been seen before.
        long timeDelta = Long.MAX_VALUE;
        if (lastSeenByMac.containsKey(mac)) {
            long lastTime = lastSeenByMac.get(mac);
            timeDelta = timeNow - lastTime;
        }

        SvrBeaconType beaconType;
        // The third payload byte sets the type: 0xc2 gives PARKED and 0xc3 gives INACTIVE; 0xc1,
        // any other value, or a null payload of two bytes or fewer gives ACTIVE.
        byte beaconByte = (bytes != null && bytes.length > 2) ? bytes[2] : (byte)0xc1;
        switch (beaconByte) {
            case (byte)0xc2:
                beaconType = SvrBeaconType.PARKED;
                break;
            case (byte)0xc3:
                beaconType = SvrBeaconType.INACTIVE;
                break;
            case (byte)0xc1:
            default:
                beaconType = SvrBeaconType.ACTIVE;
                break;
        }

        // Example with the default 900000 ms: a tag that alerted 600000 ms ago is ignored and its
        // time is left alone. It alerts again once 900000 ms have passed since that alert, however
        // often it is seen in the meantime.
        if (timeDelta > suppressPeriod) {
            if (timeDelta == Long.MAX_VALUE) {
                CLog.i("SvrTagHandler", "New tag " + mac);
            } else if (timeDelta > suppressPeriod) {
                CLog.i("SvrTagHandler", "Existing tag " + mac + " but after period " + timeDelta + " > " + suppressPeriod);
            }

            lastSeenByMac.put(mac, timeNow);
            startAlert(timeNow, mac, beaconType);
        }
    }

    /**
     * ts is the scan time and serves as the alert's identity through endAlert and scheduleUpload.
     */
    private void startAlert(long ts, String mac, SvrBeaconType beaconType) {
        int type = SvrBeaconType.getBeaconTypeAsInt(beaconType);
        // send beacon event to filterengine
        try {
            String jsonPayload = new JSONObject()
                    .put("tac_mac_address:", mac)
                    .put("phone_ts", ts)
                    .put("type", beaconType)
                    .toString();
            // A JSONException skips only this push; the location and notification steps still run.
            FilterEngineHolder.get(appContext).pushJSON("beacon", jsonPayload);
        } catch (JSONException e) {
            CLog.w("SvrTagHandler", e.toString());
        }

        // The location updates and the timeout alarm both target SvrReceiver, which calls endAlert
        // with this alert's mac, ts and type. If no good fix arrives first, endAlert still runs
        // with isTimeout set once locationTimeout has passed.
        if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest lr = LocationRequest.create()
                    .setPriority(100)
                    .setExpirationDuration(locationTimeout)
                    .setInterval(5000L);

            LocationServices.getFusedLocationProviderClient(appContext).requestLocationUpdates(lr, buildAlarmIntent(ACTION_LOCATION, ts, mac, type));

            AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent timeout = buildAlarmIntent(ACTION_TIMEOUT, ts, mac, type);
            alarm.cancel(timeout);
            // From KITKAT on, set may be deferred, so setExact keeps the timeout at
            // locationTimeout; older releases offer only set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeout, timeout);
            } else {
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeout, timeout);
            }
        } else {
            CLog.w("SvrTagHandler", "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType + ": no location permission");
            // Without the permission no broadcast would reach endAlert, so the upload is queued
            // now with no location.
            scheduleUpload(ts, mac, null, beaconType);
        }


        // show the SVR alert notification
        ServiceNotificationManager mgr = ServiceNotificationManager.getInstance(appContext);
        // Shown for every alert, whether or not a location follows.
        mgr.show(ServiceNotificationType.SVR_ALERT, 0);
    }

    /**
     * Runs for each ACTION_LOCATION broadcast and for the ACTION_TIMEOUT alarm of an alert. The
     * first call to reach scheduleUpload wins, and the ts checks drop the later ones.
     */
    void endAlert(Intent intent) {
        final String mac = intent.getExtras().getString("mac");
        final long ts = intent.getExtras().getLong("ts");
        final SvrBeaconType beaconType = SvrBeaconType.getBeaconType(intent.getExtras().getInt("beacon"));
        String action = intent.getAction();
        final boolean isTimeout = ACTION_TIMEOUT.equals(action);
        // A ts equal to lastEndTime means this alert is already queued for upload.
        if (ts == lastEndTime) {
            CLog.i("SvrTagHandler", "endSvr: dropping duplicate: action=" + action + " ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            return;
        }
        if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(appContext).getLastLocation().addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                @Override
                public void onComplete(@NonNull Task<android.location.Location> task) {
                    if (task.isSuccessful()) {
                        android.location.Location location = task.getResult();
                        if (location != null) {
                            // A location broadcast is accepted only with accuracy under 50 m and a
                            // fix time within 120000 ms of now, for example 30 m from 90 s ago. A
                            // timeout takes any last location there is.
                            if (isTimeout || (location.getAccuracy() < 50 && Math.abs(location.getTime() - System.currentTimeMillis()) < 2 * 60 * 1000)) {
                                scheduleUpload(ts, mac, new com.talvario.drivewell.service.tuple.Location(location, null), beaconType);
                            }
                            // else reject stale or inaccurate locations
                        } else {
                            if (isTimeout) {
                                scheduleUpload(ts, mac, null, beaconType);
                            }
                            // else we have to wait for the other alarm, or else drop out because lack of location
                        }
                    } else {
                        if (isTimeout) {
                            scheduleUpload(ts, mac, null, beaconType);
                        }
                        // else we have to wait for the other alarm
                    }
                }
            });
        } else {
            // Without the permission the upload goes ahead with no location.
            scheduleUpload(ts, mac, null, beaconType);
        }
    }

    /**
     * The Bundle keys mac, ts, beacon and location are the ones SvrUploadJobService reads back.
     */
    private void scheduleUpload(long ts, String mac, com.talvario.drivewell.service.tuple.Location location, SvrBeaconType beaconType) {
        // drop duplicate events
        if (ts != lastEndTime) {
            lastEndTime = ts;
            int type = SvrBeaconType.getBeaconTypeAsInt(beaconType);
            if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Rebuilds the intents used in startAlert to stop this alert's location updates
                // and cancel its timeout alarm.
                LocationServices.getFusedLocationProviderClient(appContext).removeLocationUpdates(buildAlarmIntent(ACTION_LOCATION, ts, mac, type));
            }
            AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(buildAlarmIntent(ACTION_TIMEOUT, ts, mac, type));

            FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(appContext);

            Bundle b = new Bundle();
            b.putString("mac", mac);
            b.putLong("ts", ts);
            b.putInt("beacon", type);
            if (location != null) {
                // The job parses this string back with the same Gson instance and type.
                String locationJson = CmtService.getGson().toJson(location, new TypeToken<com.talvario.drivewell.service.tuple.Location>(){}.getType());
                b.putString("location", locationJson);
            }

            CLog.i("SvrTagHandler", "scheduling ts=" + ts + " mac=" + mac + " loc=" + location + " beaconType=" + beaconType);
            // The tag contains both mac and ts, so setReplaceCurrent replaces only a job for the
            // same alert. The job is one-off, triggered now and retried with exponential backoff.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(SvrUploadJobService.class)
                    .setTag("SvrTagHandler" + "svr-" + mac + "-" + ts)
                    .setRecurring(false)
                    .setLifetime(1)
                    .setTrigger(Trigger.NOW)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(new int[]{ 2 })
                    .setExtras(b)
                    .build());
        } else {
            CLog.i("SvrTagHandler", "endSvr: dropping duplicate: ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
        }
    }

    /**
     * Uses request code 0 with FLAG_CANCEL_CURRENT. Android matches PendingIntents by action and
     * target, not by extras, so building one cancels any earlier one with the same action, and the
     * new one carries these extras.
     */
    private PendingIntent buildAlarmIntent(String action, long ts, String mac, int type) {
        return PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SvrReceiver.class)
                .setAction(action)
                .putExtra("mac", mac).putExtra("ts", ts).putExtra("beacon", type),
            PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
