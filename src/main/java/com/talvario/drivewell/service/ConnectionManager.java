package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Network state for the service, and the country check: recording is allowed only in the
 * countries the app is configured for, judged by the country of the last network location.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    private static final String PREF_LAST_COUNTRY = "com.talvario.drivewell.countryCode.last";
    private static ConnectionManager sInstance;

    private final Context mContext;
    private Set<String> mValidCountries;

    private ConnectionManager(Context context) {
        mContext = context.getApplicationContext();
        readConfiguration();
    }

    public static synchronized ConnectionManager get(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionManager(context);
        }
        return sInstance;
    }

    /**
     * Re-reads the valid countries after the configuration changed.
     */
    public synchronized void readConfiguration() {
        mValidCountries = AppConfiguration.getConfiguration(mContext).getValidCountries();
    }

    /**
     * True when no countries are configured, when the country is not known yet, or when the last
     * known country is one of the configured ones.
     */
    public synchronized boolean isValidCountry() {
        if (mValidCountries == null || mValidCountries.isEmpty()) {
            return true;
        }
        String country = Sp.get(mContext).getString(PREF_LAST_COUNTRY, null);
        if (country == null) {
            return true;
        }
        for (String valid : mValidCountries) {
            if (valid.equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the country of a network location and keeps it for isValidCountry.
     */
    public void addNetLocation(Location location) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.US).getFromLocation(location.lat, location.lon, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                SharedPreferences.Editor editor = Sp.get(mContext).edit();
                editor.putString(PREF_LAST_COUNTRY, addresses.get(0).getCountryCode());
                editor.apply();
            }
        } catch (IOException | IllegalArgumentException e) {
            CLog.w(TAG, "addNetLocation " + e);
        }
    }

    /**
     * A connection that uploads may use: any connection, or only Wi-Fi when uploads are set to
     * Wi-Fi only.
     */
    public boolean isNetworkAvailable() {
        if (!isAnyNetworkAvailable()) {
            return false;
        }
        return !AppConfiguration.getConfiguration(mContext).isUploadOnWifiOnly() || Boolean.TRUE.equals(isWiFiConnected());
    }

    public boolean isAnyNetworkAvailable() {
        return CmtService.isAnyNetworkAvailable(mContext);
    }

    /**
     * Whether the active connection is Wi-Fi, or null when the network state may not be read.
     */
    public Boolean isWiFiConnected() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The BSSID of the Wi-Fi access point the device is connected to, or null.
     */
    public String getWiFiBssid() {
        if (!Boolean.TRUE.equals(isWiFiConnected())
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        return info != null ? info.getBSSID() : null;
    }
}
