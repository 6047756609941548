/*
 * Builds a diagnostic snapshot of the runtime environment at construction. It covers Play Services
 * availability, foreground preferences and app importance, the uptimes when activity and location
 * were last received, service and stillness state, battery level, and power-management states such
 * as Doze, standby bucket, background restriction and power saving. Each value is read once from
 * its helper and never refreshed. The Boolean fields are boxed, so they can hold null.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.types.AppImportance;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SdkConfigTuple extends Tuple {
    private static final String TAG = "SdkConfigTuple";

    final int googlePlayServicesVersion;
    final String googlePlayStatus;
    final boolean fgPref;
    final boolean isServiceForeground;
    final AppImportance fgImportance;
    final long uaReceivedUptime;
    final long locReceivedUptime;
    final boolean svcRunning;
    final boolean deviceStill;
    final boolean phoneLowBattery;
    final Boolean ignBatteryOpt;
    final Boolean doze;
    final String appStandbyBucket;
    final Boolean appInactive;
    final Boolean bgRestricted;
    final Boolean powerSave;

    @Override
    public String toString() {
        return "SdkConfigTuple [googlePlayServicesVersion=" + googlePlayServicesVersion + ", googlePlayStatus="
                + googlePlayStatus + ", fgPref=" + fgPref + ", fgImportance=" + fgImportance
                + ", uaReceivedUptime=" + uaReceivedUptime + ", locReceivedUptime=" + locReceivedUptime
                + ", svcRunning=" + svcRunning + ", deviceStill=" + deviceStill
                + ", phoneLowBattery=" + phoneLowBattery + ", ignBatteryOpt=" + ignBatteryOpt + ", doze=" + doze
                + ", appStandbyBucket=" + appStandbyBucket + ", appInactive=" + appInactive
                + ", bgRestricted=" + bgRestricted + ", powerSave=" + powerSave + "]";
    }

    public SdkConfigTuple(Context context) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        // The compile-time version code of the client library, not the version installed on the
        // device.
        googlePlayServicesVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        int playServicesStatus = gApi.isGooglePlayServicesAvailable(context);
        // Constructing the tuple has a side effect: each construction while Play Services is not
        // SUCCESS logs a GOOGLE_PLAY_SERVICES_UNAVAILABLE fraud event, so repeated snapshots
        // repeat the event.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            TelemetryLogger.logFraud(
                    new FraudTuple(FraudTuple.FraudEvent.GOOGLE_PLAY_SERVICES_UNAVAILABLE));
            CLog.w(TAG, "Google Play Services Error: " + gApi.getErrorString(playServicesStatus));
        }
        // Stored even on success, so this field always holds the library's status text.
        googlePlayStatus = gApi.getErrorString(playServicesStatus);
        fgPref = AppConfiguration.getConfiguration(context).isUserPreferenceServiceForeground();
        isServiceForeground = AppConfiguration.getConfiguration(context).isRunningServiceInForegroundPreferred();
        fgImportance = ServiceUtils.getAppImportance();
        uaReceivedUptime = BgTripUtils.getUaReceivedUptime(context);
        locReceivedUptime = BgTripUtils.getLocReceivedUptime(context);
        svcRunning = CmtService.isRunning();
        deviceStill = StillnessDetector.get(context).isStill();
        // Inverts the recording check, so phoneLowBattery is true whenever the battery is not
        // judged OK for recording a drive.
        phoneLowBattery = !BatteryMonitor.get(context).isBatteryOkToRecordDrive(false);
        ignBatteryOpt = BgTripUtils.getIsIgnoringBatteryOptimizations(context);
        doze = BgTripUtils.getIsDozeMode(context);
        appStandbyBucket = BgTripUtils.getAppStandbyBucket(context);
        appInactive = BgTripUtils.isAppInactive(context);
        bgRestricted = BgTripUtils.isBackgroundRestricted(context);
        powerSave = BgTripUtils.getIsPowerSaveMode(context);
    }
}
