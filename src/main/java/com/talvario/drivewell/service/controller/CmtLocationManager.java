/*
 * Keeps per-trip location statistics and turns the GPS and network location listeners on and off.
 * onLocation() and onNetworkLocation() update the current TripStats. GPS fixes also go into the
 * shared Locations buffer. startTrip() and continueTrip() request or stop listeners depending on
 * battery and standby state. stopTrip() checks the trip for mock-location use and poor GPS
 * coverage and logs fraud events. Listener start and stop are posted to a main-looper Handler, and
 * each SourceListener re-broadcasts raw fixes locally. Each listener has a watchdog that stops it
 * after the requested time unless an impact recording or a drive is still running. The public
 * methods and the listeners' active flags share one monitor: this object.
 */
package com.talvario.drivewell.service.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.impact.ImpactManager;
import com.talvario.drivewell.service.standby.StandbyModeManager;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.Locations;

public class CmtLocationManager {

    private static final String TAG = "CmtLocationManager";

    private static CmtLocationManager instance;

    private final Locations locations = new Locations(300000);

    /**
     * Each provider gets its own listener, with the broadcast action used for its fixes.
     */
    private final SourceListener gpsListener = new SourceListener(LocationSource.GPS, "com.talvario.action.GPS_RECEIVED");
    private final SourceListener networkListener = new SourceListener(LocationSource.NETLOC, "com.talvario.action.NETLOC_RECEIVED");

    private final SharedPreferences prefs;
    private final AppConfiguration config;
    private final Handler handler;
    private final Context context;
    /**
     * The same monitor as the synchronized methods, so the SourceListener blocks and isGpsActive()
     * lock the same object.
     */
    private final Object lock;
    /**
     * Non-null only between startTrip() and stopTrip(); samples that arrive outside a trip update
     * only the Locations buffer.
     */
    private TripStats trip;

    private CmtLocationManager(Context context) {
        this.prefs = Sp.get(context);
        this.config = AppConfiguration.getConfiguration();
        this.context = context;
        // Listener registration runs on the main thread, so LocationManager delivers the callbacks
        // on the main looper too.
        this.handler = new Handler(Looper.getMainLooper());
        this.lock = this;
    }

    /**
     * The first caller's context is stored as passed and kept for the life of the singleton.
     */
    public synchronized static CmtLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CmtLocationManager(context);
        }
        return instance;
    }

    /**
     * Times come from elapsedRealtime, so changes to the wall clock do not affect durations.
     */
    class TripStats {
        final long startTime;
        long endTime;

        int gpsCount;
        int networkCount;
        int mockCount;

        boolean lowBattery;
        Location firstLocation;
        Location lastLocation;

        TripStats() {
            gpsCount = 0;
            networkCount = 0;
            mockCount = 0;
            lowBattery = false;
            startTime = getElapsedRealtime();
        }
        /**
         * endTime 0 means the trip is still running. For example, with start at 10,000 ms and now
         * at 75,500 ms it returns 65, truncating the half second.
         */
        int getDurationSec() {
            long now = (endTime == 0) ? getElapsedRealtime() : endTime;
            return (int) ((now - startTime) / 1000);
        }

        /**
         * Returns -1 until there are two accepted samples, one for each end.
         */
        float getDistance() {
            if (firstLocation != null && lastLocation != null) {
                return firstLocation.distanceTo(lastLocation);
            }
            return -1;
        }

        /**
         * Fixes per second over the trip: 360 fixes in 600 s gives 0.6; a trip of under one second
         * gives 0.
         */
        float getGpsRate() {
            int secs = getDurationSec();
            return (secs > 0) ? gpsCount / (float)secs : 0;
        }

        @Override
        public String toString() {
            return "[gps=" + gpsCount + ", net=" + networkCount + ", mock=" + mockCount + ", lowB=" + lowBattery + ", dur=" + getDurationSec() + "s, dist=" + getDistance() + "]";
        }

        /**
         * The first accepted sample stays firstLocation for the whole trip, and each later one
         * overwrites lastLocation.
         */
        void addSample(Location location) {
            if (location.acc > 250) {
                return;   // skipping bad data
            }
            if (firstLocation == null) {
                firstLocation = location;
            } else {
                lastLocation = location;
            }
        }
    }

    /**
     * gpsCount is incremented before the accuracy filter, so rejected fixes still count toward the
     * GPS rate. A null mock flag is not counted as mock.
     */
    public synchronized void onLocation(Location location) {
        if (trip != null) {
            trip.gpsCount++;
            if (location.isFromMockProvider != null && location.isFromMockProvider) {
                trip.mockCount++;
            }
            trip.addSample(location);
        }

        // Added whether or not a trip is running; network fixes never go into this buffer.
        locations.add(location);
    }

    public synchronized void onNetworkLocation(Location location) {
        if (trip != null) {
            trip.networkCount++;
            trip.addSample(location);
        }
    }

    public Locations getLocations() {
        return locations;
    }

    public synchronized Location getLastLocation() {
        if (locations.size() > 0) {
            return locations.getLast();
        } else {
            return null;
        }
    }

    /**
     * The burst length comes from the preference value passed through getPreferenceAsLong. The
     * result is always true.
     */
    public synchronized boolean requestGpsBurst() {
        long durationMs
                = AppConfiguration.getPreferenceAsLong(prefs, 60000, "drive_detector_startmonitor_gps_checkdur", "300000");
        requestStart(durationMs);
        CLog.i("CmtLocationManager", "requested GPS Burst");
        return true;
    }

    public synchronized void continueTrip(long startTrackingDurationMs) {
        updateLocationTracking(startTrackingDurationMs, false);
    }

    /**
     * Replaces any existing stats, so the counts of an unfinished trip are discarded without
     * validation.
     */
    public synchronized void startTrip(long startTrackingDurationMs) {
        trip = new TripStats();

        if (LocationUtils.isMockLocationEnabled(context)) {
            CLog.w(TAG, "Mock location: appears to be enabled");
        }

        updateLocationTracking(startTrackingDurationMs, true);
    }

    /**
     * Starts listeners only when the battery is fine and the device is not in standby. Otherwise
     * it marks the trip as low-battery if the battery is low, and stops listeners unless an impact
     * recording is active.
     */
    private void updateLocationTracking(final long startTrackingDurationMs, boolean starting) {
        final StandbyModeManager standby = StandbyModeManager.get(context);
        final boolean inStandby = standby.isInStandby();
        final BatteryMonitor monitor = BatteryMonitor.get(context);
        final boolean batteryOK = monitor.isBatteryOkToRecordDrive(true);

        if (batteryOK && !inStandby) {
            CLog.i(TAG, "startOrContinueTrip", "battery OK: requesting location " + trip);
            requestStart(startTrackingDurationMs);
        } else {
            if (trip != null && !batteryOK) {
                trip.lowBattery = true;
            }

            // This branch runs only if the device is in standby or the battery is low, so "battery
            // Low" is correct when it is not in standby.
            String reason = (inStandby && !batteryOK) ? "standby and battery Low" :
                    (inStandby) ? "standby" :
                            "battery Low";

            if (isImpactActive()) {
                CLog.i(TAG, "startOrContinueTrip", reason + ": not stopping location because impact active " + trip);
            } else {
                CLog.i(TAG, "startOrContinueTrip", reason + ": stopping location " + trip);

                if (starting && !batteryOK) {
                    CLog.w(TAG, "Not starting GPS at start of trip because low battery");
                }

                requestStop();
            }
        }
    }

    /**
     * Listeners are stopped before the trip check, so they stop even when no trip is known.
     */
    public synchronized void stopTrip(DriveStartStopMethod stopMethod) {
        if (!isImpactActive()) {
            requestStop();
        } else {
            CLog.i(TAG, "stopTrip: not stopping GPS because impact is active");
        }

        if (trip == null) {
            CLog.e(TAG, "stopTrip but no known trip");
            return;
        }

        trip.endTime = getElapsedRealtime();

        // Flags mock use only on trips with more than 180 GPS fixes and more than 5 mock fixes,
        // for example 200 and 6.
        if (trip.gpsCount > 180 && trip.mockCount > 5) {
            CLog.w(TAG, "Mock location: " + trip);
            TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.MOCK_LOCATION_PROVIDER);
        }

        int gpsFailureMinTripDurationSec = config.getGpsFailureMinTripDurationSec();
        // Skips validation when the threshold is 0 or less, when the battery was low during the
        // trip, or when location is off; the stats are discarded either way.
        if (gpsFailureMinTripDurationSec <= 0 || trip.lowBattery || !LocationUtils.isLocationEnabled(context)) {
            CLog.i(TAG, "GPS validation skipped " + trip);
            trip = null;
            return;
        }

        final float gpsRate = trip.getGpsRate();
        // All three must hold. With a coverage of 50, the rate limit is 0.5 fixes/s, so a 600 s
        // trip with 200 fixes (0.33) fails if it also covered more than 1500 m. The -1 of a trip
        // without two samples never passes that test.
        if (trip.getDurationSec() > gpsFailureMinTripDurationSec
                && gpsRate < config.getGpsFailureCoveragePct() / 100.0f
                && trip.getDistance() > 1500.0f) {
            CLog.w(TAG, "GPS failure " + trip);

            TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.GPS_FAILURE);
            // The user is only notified when the trip was stopped by a tag; other stop methods
            // just log the event.
            if (stopMethod == DriveStartStopMethod.TAG) {
                ServiceNotificationManager.getInstance(context).show(ServiceNotificationType.GPS_FAILURE, -1);
            }

        } else {
            CLog.i(TAG, "GPS appears to be working normally " + trip);
        }

        trip = null;
    }

    public synchronized void requestLocation(long durationMs) {
        requestStart(durationMs);
    }

    /**
     * A running trip keeps the listeners on after an impact ends.
     */
    public synchronized void onEndImpact() {
        if (trip == null) {
            requestStop();
        } else {
            CLog.i(TAG, "onEndImpact: not stopping GPS because trip is recording");
        }
    }

    public synchronized void forceStop() {
        requestStop();
    }

    private boolean isImpactActive() {
        return ImpactManager.getInstance(context).isRecording();
    }

    private long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Starts all listeners
     * @param timeMs time to stay active if not stopped before
     */
    private void requestStart(final long timeMs) {
        // Only the posting happens under the lock; the listeners start later on the main thread,
        // so isGpsActive() may still be false right after this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startListeners(timeMs);
            }
        });
    }

    private void startListeners(long timeMs) {
        gpsListener.start(timeMs);
        networkListener.start(timeMs);
    }

    private void requestStop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopListeners();
            }
        });
    }

    private void stopListeners() {
        gpsListener.stop();
        networkListener.stop();
    }

    /**
     * Returns true if the GPS listener is active.
     * @return {@code true} if active
     */
    public synchronized boolean isGpsActive() {
        return gpsListener.isActive();
    }

    /**
     * Listens to one location provider and broadcasts its samples.
     */
    private class SourceListener implements LocationListener {
        final LocationSource source;
        final String intentAction;
        final String providerName;

        private int lastStatus = -1;

        /**
         * Fires timeMs after the latest start(). While an impact recording or a drive is running,
         * it checks again every 60 seconds. Removing it before re-posting keeps a single pending
         * copy.
         */
        private final Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                boolean impactActive = isImpactActive();
                boolean inDrive = CmtService.isInDrive();
                if (!impactActive && !inDrive) {
                    stop();
                    CLog.i(TAG, source + " stopped due to watchdog");
                } else {
                    // still needed, so check again later
                    CLog.i(TAG, source + " watchdog fired but inImpact=" + impactActive + " inDrive=" + inDrive);
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 60000);
                }
            }
        };
        final SourceListener self = this;
        /**
         * Whether this listener is registered with LocationManager; read and written under lock.
         */
        boolean active = false;

        private SourceListener(LocationSource source, String intentAction) {
            this.source = source;
            this.intentAction = intentAction;
            this.providerName = (source == LocationSource.GPS) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }

        @Override
        public void onLocationChanged(android.location.Location loc) {
            // Drops any fix where either coordinate is exactly 0.0, which also drops real fixes on
            // the equator or the prime meridian.
            if (loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0) {
                CLog.i(TAG, "Dropping questionable location sample " + loc);
                return;
            }

            Intent intent = new Intent(intentAction);
            intent.putExtra("com.talvario.extra.LOCATION_DATA", loc);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Both branches do the same thing: only status changes for this listener's own
            // provider are tracked.
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
                updateStatus(status);
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
                updateStatus(status);
            }
        }

        /**
         * Only logs transitions. lastStatus starts at -1, so the first known status is always
         * logged, and unknown codes are recorded without a log line.
         */
        private void updateStatus(int status) {
            if (status != lastStatus) {
                lastStatus = status;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w(TAG, source + " OUT_OF_SERVICE");
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i(TAG, source + " AVAILABLE");
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w(TAG, source + " TEMPORARILY_UNAVAILABLE");
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // provider state changes are not acted on
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // provider state changes are not acted on
            if (providerName.equals(provider) && source == LocationSource.NETLOC) {
            } else if (providerName.equals(provider) && source == LocationSource.GPS) {
            }
        }

        boolean hasPermission() {
            // && binds tighter than ||, so GPS needs fine location permission and the network
            // source needs coarse.
            return (source == LocationSource.GPS) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (source == LocationSource.NETLOC) && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        boolean isActive() {
            synchronized (lock) {
                return active;
            }
        }

        /**
         * When the listener is already active, registration is skipped but the watchdog is
         * re-armed. For example, start(300000) followed 10 s later by start(60000) stops the
         * listener 60 s after the second call. Exceptions from LocationManager are logged and not
         * thrown.
         */
        void start(long timeMs) {
            try {
                if (hasPermission()) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager == null) {
                        CLog.w(TAG, "LocationManager not available");
                        return;
                    }

                    if (!isActive()) {
                        // Asks for updates at most every 1000 ms, with no minimum distance.
                        locationManager.requestLocationUpdates(providerName, 1000, 0, self);
                        synchronized (lock) {
                            active = true;
                        }
                        if (source == LocationSource.GPS) {
                            // Only the GPS listener announces its start and stop with this
                            // broadcast.
                            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                    handler.removeCallbacks(watchdog);
                    handler.postDelayed(watchdog, timeMs);
                } else {
                    CLog.w(TAG, source + " missing permissions to start");
                }
            } catch (Exception ex) {
                CLog.w(TAG, source + " failed to start " + ex);
            }
        }

        void stop() {
            synchronized (lock) {
                // Skips the permission and LocationManager work when the listener is not
                // registered.
                if (!active) {
                    return;
                }
            }

            try {
                if (hasPermission()) {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager == null) {
                        CLog.w(TAG, "LocationManager not available");
                        return;
                    }
                    if (isActive()) {
                        locationManager.removeUpdates(self);
                        synchronized (lock) {
                            active = false;
                        }
                        if (source == LocationSource.GPS) {
                            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }

                    handler.removeCallbacks(watchdog);
                } else {
                    CLog.w(TAG, source + " missing permissions to stop");
                }
            } catch (Exception ex) {
                CLog.w(TAG, source + " failed to stop " + ex);
            }
        }
    }
}
