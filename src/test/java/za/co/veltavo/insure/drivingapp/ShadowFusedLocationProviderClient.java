/*
 * Each update request registers a GPS LocationListener with the platform LocationManager and
 * records it in REQUESTS, keyed by the PendingIntent. Removal looks the listener up there to
 * unregister it, and a repeated request for the same intent first removes the old one.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider in the test host, which has no Play
 * services: the phone's own LocationManager answers. The last location is the newest of its GPS
 * and network fixes; a request by PendingIntent sends each new GPS fix as a location result, until
 * it is removed.
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    /**
     * The map is static, so a removal through any client instance finds a listener registered
     * through another, and every access is inside a synchronized block on the map.
     */
    private static final Map<PendingIntent, LocationListener> REQUESTS = new HashMap<>();

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    public Task<Location> getLastLocation() {
        Location best = null;
        // A later fix replaces the earlier one only when its time is strictly later, so a tie
        // keeps GPS, which is checked first; with no fix from either provider the task's result is
        // null.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = locationManager().getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return Tasks.forResult(best);
    }

    @Implementation
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        // Drops any earlier listener for the same intent first, so re-requesting never leaves two
        // listeners delivering duplicate results.
        removeLocationUpdates(intent);
        LocationListener listener = location -> {
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(
                        "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location))));
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent can no longer deliver, so its listener unregisters itself
                // from inside its own callback.
                removeLocationUpdates(intent);
            }
        };
        synchronized (REQUESTS) {
            REQUESTS.put(intent, listener);
        }
        // A minimum distance of 0 forwards every GPS fix however little it moved; only the
        // request's interval is carried over, and callbacks run on the main looper.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        LocationListener listener;
        synchronized (REQUESTS) {
            listener = REQUESTS.remove(intent);
        }
        if (listener != null) locationManager().removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
