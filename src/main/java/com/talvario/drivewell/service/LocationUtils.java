package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.Location;

import java.util.List;

public class LocationUtils {
    private static String tag = "LocationUtils";
    private static String lastLoggedMessage;

    /**
     * True only below API 23, when the mock-location setting is on and some other installed app
     * requests ACCESS_MOCK_LOCATION.
     */
    public static boolean isMockLocationEnabled(Context context) {
        // these implementations work up to and including api 22
        if (Build.VERSION.SDK_INT >= 23) return false;

        boolean isMockLocationOn = isMockLocationSettingOn(context);
        boolean hasMockApps = hasMockLocationApps(context);
        if (isMockLocationOn && hasMockApps) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isMockLocationSettingOn(Context context) {
        // Any value other than "0" counts as on.
        return !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
    }

    private static boolean hasMockLocationApps(Context context) {
        int differentMockLocationApps = 0;
        PackageManager pm = context.getPackageManager();
        // Lists every installed package, then looks up each one's requested permissions.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // The own package is not counted, even if it declares the permission.
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            differentMockLocationApps++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the listing and this lookup is logged and skipped.
                CLog.w(tag, "areThereMockPermissionApps " + e.getMessage());
            }
        }

        if (differentMockLocationApps > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAirplaneModeOn(@NonNull Context context) {
        // A missing setting reads as 0, meaning off.
        boolean airplaneOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        return airplaneOn;
    }

    /**
     * Returns the user location stored in the preferences.
     */
    public static Location getUserLocation(@NonNull Context context) {
        Sp.get(context);
        Location location = Sp.load("USER_LOCATION", Location.class, tag);
        return location;
    }

    /**
     * Returns the best known location. That is the stored one when location is null or not better;
     * otherwise it is the new one, after saving it through editor.
     */
    public static Location saveUserLocation(Context context, SharedPreferences.Editor editor, Location location) {
        Location prev = getUserLocation(context);
        if (location == null) {
            return prev;
        } else if (isBetterLocation(location, prev)) {
            Sp.save(editor, "USER_LOCATION", location, Location.class, tag);
            return location;
        } else {
            return prev;
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The windows are in milliseconds, so epoch must be in milliseconds too.
        final long TWO_MINUTES = 1000 * 60 * 2;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.epoch - currentBestLocation.epoch;
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.acc - currentBestLocation.acc);

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            // unless it is much less accurate and still within its own accuracy of the current location
            float distance = location.distanceTo(currentBestLocation);
            // Example: new acc 150 and current acc 30 give a delta of 120. A fix three minutes
            // newer but within 150 m of the old point is then rejected.
            if (accuracyDelta > 100 && distance < location.acc) {
                String s = "ignoring low accuracy location new_acc="+location.acc+" curr_acc="+currentBestLocation.acc+" dist="+distance;
                // Repeats of the same message are logged once, until a different one is logged.
                if (!s.equals(lastLoggedMessage)) {
                    lastLoggedMessage = s;
                    CLog.i(tag, s);
                }
                return false;
            }
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }

        // Check whether the new location fix is more or less accurate
        boolean isLessAccurate = accuracyDelta > 0;
        // accuracyDelta is truncated to int, so accuracies less than 1 apart count as equal.
        boolean isMoreAccurate = accuracyDelta < 0;
        // Within two minutes, a more accurate fix always wins, and a newer fix with no worse
        // accuracy wins. A newer fix up to 200 less accurate wins only from the same provider,
        // judged by the gps flag.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if new location is from the same provider as old location
        boolean isFromSameProvider = location.gps == currentBestLocation.gps;

        // Determine location quality using a combination of timeDelta and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {

        // Requires both coarse and fine permission and both the GPS and network providers enabled;
        // if any is missing, the result is false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return false;
            else
                return locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * Are network locations enabled?
     *
     * @return true if the network location provider exists, is enabled, and we can access it.
     */
    public static boolean isNetworkLocationEnabled(Context context) {
        // Only coarse permission is checked for the network provider.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        } else if (!locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        } else {
            return true;
        }
    }


}
