/*
 * Turns a passive-provider location listener on or off and forwards GPS fixes from it to the trip
 * detector. updatePassiveLocation checks permissions and both configurations, compares the request
 * with passiveActive, and posts the LocationManager call to a main-looper handler. stateChanging,
 * guarded by the instance lock, makes further requests return until that posted work has finished.
 * The listener drops fixes with zero latitude or longitude and enqueues only GPS-provider fixes,
 * as ACTION_GPS intents with a no-op PendingTask.
 */
package com.talvario.drivewell.service.bgtripdetector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;

class PassiveLocationManager {

    private final Context context;
    private final Handler handler;

    private static PassiveLocationManager instance;

    /**
     * Set true only after requestLocationUpdates returns without throwing, and false only after
     * removeUpdates succeeds; read and written under the instance lock.
     */
    private boolean passiveActive = false;
    private final PassiveLocationListener listener = new PassiveLocationListener();
    /**
     * Set before posting and cleared in the runnable's finally block, so a call that fails still
     * lets the next request through.
     */
    private boolean stateChanging = false;

    private PassiveLocationManager(Context context) {
        this.context = context;
        // A main-looper handler makes registration and removal run on the main thread, and the
        // listener is also registered on the main looper.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public synchronized static PassiveLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new PassiveLocationManager(context);
        }
        return instance;
    }

    void updatePassiveLocation(boolean enable) {
        // Both fine and coarse permission must be granted. This check applies to disable requests
        // too, and when it fails the method returns without changing any state.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CLog.di("PassiveLocationManager", "poke", "No permission");
            return;
        }

        if (!AppConfiguration.getConfiguration(context).isPassiveLocationEnabled()) {
            CLog.di("PassiveLocationManager", "poke", "Disabled via mobile config");
            return;
        }
        // Despite its name, this holds the current registration state copied under the lock, not
        // the requested one.
        boolean targetState;
        synchronized (this) {
            // A request that arrives while a posted change is pending is dropped, not queued. For
            // example, an enable followed at once by a disable leaves updates on until the caller
            // asks again.
            if (stateChanging) {
                CLog.di("PassiveLocationManager", "poke", "already changing state");
                return;
            }
            targetState = passiveActive;
        }
        // The online switch only gates enabling; disabling is never blocked by it.
        if (enable && !DetectorSettings.getInstance(context).isOnlineEnabled()) {
            CLog.di("PassiveLocationManager", "poke", "Disabled via online config");
            return;
        }
        if (enable) {
            // Only a real change is posted: enabling while active, or disabling while inactive,
            // does nothing.
            if (!targetState) {
                synchronized (this) {
                    stateChanging = true;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // Asks for fixes at least 1000 ms and 10 m apart. The passive provider
                            // only delivers fixes that other requests produce; it does not start a
                            // location source itself.
                            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 10f, listener, Looper.getMainLooper());
                            synchronized (PassiveLocationManager.this) {
                                passiveActive = true;
                            }
                            CLog.di("PassiveLocationManager", "poke", "Enabled");
                        } catch (Exception e) {
                            CLog.e("PassiveLocationManager", "Failed to enable", e);
                        } finally {
                            synchronized (PassiveLocationManager.this) {
                                stateChanging = false;
                            }
                        }
                    }
                });
            }
        } else {
            if (targetState) {
                synchronized (this) {
                    stateChanging = true;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // Removes the same final listener instance that was registered, so the
                            // registration is matched.
                            lm.removeUpdates(listener);
                            synchronized (PassiveLocationManager.this) {
                                passiveActive = false;
                            }
                            CLog.di("PassiveLocationManager", "poke", "Disabled");
                        } catch (Exception e) {
                            CLog.e("PassiveLocationManager", "Failed to disabled", e);
                        } finally {
                            synchronized (PassiveLocationManager.this) {
                                stateChanging = false;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Listener for passive location updates.
     */
    private class PassiveLocationListener
            implements LocationListener {
        /**
         * Starts at -1, which is not a provider status, so the first status report is always
         * logged; after that only changes are logged.
         */
        private int lastStatus = -1;
        /**
         * Null until the first callback, so the first enable or disable is always logged; after
         * that only changes are logged.
         */
        public Boolean providerEnabled = null;

        @Override
        public void onLocationChanged(Location location) {
            // Fixes exactly on the equator or the prime meridian are dropped as well, and this
            // happens before the detector switch is checked.
            if (location.getLatitude() == 0
                    || location.getLongitude() == 0) {
                CLog.i("PassiveLocationManager", "Dropping questionable location sample " + location);
            } else {
                DetectorSettings estimatorSettings = DetectorSettings.getInstance(context);
                // Checked on every fix, so a disabled detector stops forwarding while the listener
                // stays registered.
                if (!estimatorSettings.isDetectorEnabled()) {
                    return;
                }

                // Fixes from providers other than GPS are received but not forwarded.
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    Intent intent = new Intent("com.talvario.bgtripdetector.action.ACTION_GPS");
                    intent.putExtra("location", location);

                    PendingTask task = new PendingTask() {
                        @Override
                        public void execute() {
                        }
                    };
                    BgTripDetector.getInstance(context).enqueue(context, intent, task);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != lastStatus) {
                lastStatus = status;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w("PassiveLocationManager", "OUT_OF_SERVICE");

                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i("PassiveLocationManager", "AVAILABLE");

                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w("PassiveLocationManager", "TEMPORARILY_UNAVAILABLE");
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (providerEnabled == null || !providerEnabled) {
                CLog.i("PassiveLocationManager", "onProviderEnabled");
                providerEnabled = true;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (providerEnabled == null || providerEnabled) {
                CLog.i("PassiveLocationManager", "onProviderDisabled");
                providerEnabled = false;
            }
        }
    }
}
