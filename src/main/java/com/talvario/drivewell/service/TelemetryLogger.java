/*
 * Serializes telemetry tuples with the shared Gson from CmtService and pushes them into the filter
 * engine. Most go in as list entries under a per-type key; start/stop and the config block go in
 * as a single JSON value. Most log methods drop a null tuple, and most also skip pushing while
 * phone telematics logging is disabled. Fraud, UI, docked state and service state entries are
 * pushed regardless. When FilterEngineHolder.getEngine() returns null the entry is dropped. The
 * only shared state is the last battery tuple, which is used to suppress repeats.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.ConfigTuple;
import com.talvario.drivewell.service.tuple.DockedStateTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.tuple.NetworkActivityTuple;
import com.talvario.drivewell.service.tuple.ServiceStateTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.talvario.drivewell.service.tuple.UITuple;
import com.talvario.drivewell.service.tuple.UserActivity;
import com.talvario.drivewell.service.tuple.UserActivityTransition;
import com.talvario.drivewell.service.tuple.WiFiInfoTuple;
import com.talvario.drivewell.service.types.WiFiScanList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Helper class for Filter Engine logging
 */
public class TelemetryLogger {
    /**
     * Last battery tuple seen, compared with equals() so an unchanged reading is pushed only once.
     * clearLastBattery() resets it so the next reading is pushed even if it is equal.
     */
    private static BatteryTuple lastBatteryTuple = null;

    public static void clearLastBattery() {
        lastBatteryTuple = null;
    }

    public static void logFraud(FraudTuple ft) {
        if (ft == null)
            return;
        // The anonymous TypeToken subclass supplies the full Type that Gson uses to serialize the
        // tuple.
        pushListEntry("fraud", ft, new TypeToken<FraudTuple>(){}.getType());
    }

    public static void logFraudEvent(FraudTuple.FraudEvent event) {
        // Wraps the event in a FraudTuple so it follows the same path as logFraud.
        logFraud(new FraudTuple(event));
    }

    public static void logUI(UITuple uiTuple) {
        if (uiTuple == null)
            return;
        pushListEntry("ui", uiTuple, new TypeToken<UITuple>(){}.getType());
    }

    public static void logDockedState(DockedStateTuple dockedStateTuple){
        if (dockedStateTuple == null)
            return;
        pushListEntry("docked_state", dockedStateTuple, new TypeToken<DockedStateTuple>(){}.getType());
    }

    public static void logBattery(BatteryTuple batteryTuple){
        if (batteryTuple == null)
            return;
        // lastBatteryTuple is updated even while logging is disabled. A reading first seen then is
        // not pushed later if the same reading arrives again.
        if (lastBatteryTuple == null || !lastBatteryTuple.equals(batteryTuple)) {
            if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                pushListEntry("battery", batteryTuple, new TypeToken<BatteryTuple>() {}.getType());
            }
            lastBatteryTuple = batteryTuple;
        }
    }

    public static void logUserActivity(UserActivity userActivity){
        if (userActivity == null)
            return;
        if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            pushListEntry("user_activity", userActivity, new TypeToken<UserActivity>() {}.getType());
        }
    }
    public static void logUserActivityTransition(UserActivityTransition uat){
        if (uat == null)
            return;
        if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            pushListEntry("user_activity_transition", uat, new TypeToken<UserActivityTransition>() {
            }.getType());
        }
    }

    public static void logNetworkActivity(NetworkActivityTuple nat){
        if (nat == null)
            return;
        if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            pushListEntry("network_activity", nat, new TypeToken<NetworkActivityTuple>() {
            }.getType());
        }
    }

    public static void logWifiScan(WiFiScanList wiFiScanList) {
       if (wiFiScanList == null)
           return;

       if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            pushListEntry("wifiscan", wiFiScanList, new TypeToken<WiFiScanList>() {
            }.getType());
       }
    }

    public static void logWifiInfo(WiFiInfoTuple wiFiInfoTuple) {
        if (wiFiInfoTuple == null)
            return;

        if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            pushListEntry("wifiInfo", wiFiInfoTuple, new TypeToken<WiFiInfoTuple>(){}.getType());
        }
    }

    public static void logStartStop(Context context, StartStopTuple startStopTuple){
        if (startStopTuple == null)
            return;
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            // A HIGH recording level is treated as a start: the config block and a "start" WiFi
            // state are pushed ahead of the start/stop entry. Any other level logs a "stop" WiFi
            // state.
            if (startStopTuple.level == RecordingLevel.HIGH) {
                // Start logging the config block
                pushConfigBlock(context);
                logWifiState(context, "start");
            } else {
                logWifiState(context, "stop");
            }
            // This tuple goes through pushJSON rather than being added as a list entry under the
            // key.
            pushJson("start_stop", startStopTuple, new TypeToken<StartStopTuple>(){}.getType());
        }
    }

    /** Pushes a JSON message to the filter engine with the current config */
    private static void pushConfigBlock(Context context) {
        // The config is rebuilt from shared preferences on every HIGH-level start.
        ConfigTuple configTuple = buildConfigTuple(context);
        String configInfo = CmtService.getGson().toJson(configTuple, new TypeToken<ConfigTuple>(){}.getType());
        FilterEngineHolder.get(context).pushJSON("config_block", configInfo);
    }

    public static void logWifiState(Context context, String wifiInfoType) {
        ConnectionManager connectionManager = ConnectionManager.get(context);
        // Connection state is read before any permission check, so it is logged even when WiFi
        // details are not available.
        final Boolean isWifiConnectedToOEMAP = connectionManager.isWiFiConnected();

        // Stays null when ACCESS_WIFI_STATE is not granted, so the logged tuple can tell unknown
        // apart from disabled.
        Boolean isWifiEnabled = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            isWifiEnabled = wm.isWifiEnabled();

            // scan results are only logged with the ACCESS_COARSE_LOCATION permission
            if (ActivityCompat.checkSelfPermission(context, Manifest
                    .permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Caps the number of access points passed to WiFiScanList; the default is 5.
                int maxAllowedAps = AppConfiguration.getPreferenceAsPositiveInteger
                        (Sp.get(), 5, "wifi_max_logger_ap_num", "5");

                // A limit of 0 or less skips the scan entry entirely.
                if (maxAllowedAps > 0) {
                    logWifiScan(new WiFiScanList(wm.getScanResults(), wm.getConnectionInfo(),
                            maxAllowedAps));
                }
            }
        }

        // The WiFi info entry is attempted in every case, and logWifiInfo applies the telematics
        // logging check itself.
        logWifiInfo(new WiFiInfoTuple(wifiInfoType, isWifiConnectedToOEMAP, isWifiEnabled));
    }

    private static ConfigTuple buildConfigTuple(Context context) {
        final SharedPreferences prefs = Sp.get(context);
        return new ConfigTuple(context, prefs);
    }
    /** pushes the given tuple as a JSON list entry under the given key in the filter engine */
    private static <T> void pushListEntry(String key, T tuple, Type type) {
        // With a null engine nothing is pushed and the entry is lost, because nothing is buffered
        // here.
        FilterEngineIF fieng = FilterEngineHolder.getEngine();
        if (fieng != null) {
            Gson gson = CmtService.getGson();
            final String json = gson.toJson(tuple, type);
            fieng.pushJSONListEntry(key, json);
        }
    }
    /** pushes the given tuple as JSON under the given key in the filter engine */
    private static <T> void pushJson(String key, T tuple, Type type) {
        FilterEngineIF fieng = FilterEngineHolder.getEngine();
        if (fieng != null) {
            Gson gson = CmtService.getGson();
            final String json = gson.toJson(tuple, type);
            fieng.pushJSON(key, json);
        }
    }

    public static void logLocation(Location location) {
        if(AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            FilterEngineIF fieng = FilterEngineHolder.getEngine();
            if (fieng != null) {
                // The location is passed field by field: altitude is narrowed to float, and the
                // final flag is true only for GPS fixes. location is dereferenced without a check,
                // so it must not be null.
                fieng.pushLoc(location.lat,
                        location.lon,
                        location.sp,
                        location.b,
                        (float) location.alt,
                        location.acc,
                        location.epoch,
                        location.source == LocationSource.GPS);
            }
        }
    }

    public static void logServiceState(ServiceStateTuple serviceState) {
        if (serviceState == null)
            return;

        // Service state entries are pushed whether or not telematics logging is enabled.
        pushListEntry("service_state", serviceState, new TypeToken<ServiceStateTuple>(){}.getType());
    }
}
