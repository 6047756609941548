/*
 * Keeps one process-wide monitor that reads the sticky battery broadcast and decides whether a
 * drive may be recorded. A reading passes when the phone is plugged in, or is not flagged low and
 * is at or above the configured minimum level; power save mode then turns recording off. Both
 * check methods announce the result with a local ACTION_BATTERY_STATUS broadcast: the in-trip
 * check on every valid reading, the other only on a change when the caller asks to notify, when it
 * also toggles the low battery notification and logs a fraud event.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.tuple.BatteryTuple;
import com.talvario.drivewell.service.tuple.FraudTuple;

public class BatteryMonitor {
    private static final String TAG = "BatteryMonitor";

    private static BatteryMonitor sBatteryMonitor;

    /**
     * Lazy singleton; only the first caller's context is used, reduced to the application context
     * so no activity is held.
     */
    public static synchronized BatteryMonitor get(Context context) {
        if (sBatteryMonitor == null) {
            sBatteryMonitor = new BatteryMonitor(context);
        }
        return sBatteryMonitor;
    }

    private final Context mContext;
    private Boolean mIsPhoneBatteryLow = false;
    /**
     * Last result announced by isBatteryOkToRecordDrive; null until the first notifying call,
     * which therefore always announces.
     */
    private Boolean mIsCmtBatteryOk = null;

    private BatteryMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    public void inTripBatteryCheck() {
        BatteryTuple batteryTuple = read();
        // Levels outside 0 to 100, such as a -1 reading, are treated as bogus and produce no
        // telemetry or broadcast.
        boolean isBatteryValid = (batteryTuple!=null && batteryTuple.level>=0 && batteryTuple.level<=100);
        // ignore bogus readings
        if (!isBatteryValid) {
            CLog.w(TAG, "ignoring bogus battery changed reading=" + batteryTuple);        
            return;
        }
        TelemetryLogger.logBattery(batteryTuple);
        boolean isRecordingActive = isBatteryLevelAndPluggedStateOkToRecordDrive(batteryTuple);
        // A null powerSave is treated as power save off.
        if (isRecordingActive && batteryTuple.powerSave!=null && batteryTuple.powerSave) {
            // power save is set, turn off recording
            isRecordingActive = false;
        }

        Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
        intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", isRecordingActive);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Logs a fraud event only when the value changes; repeated calls with the same value do
     * nothing.
     */
    public synchronized void setPhoneBatteryLow(boolean isLow) {
        if ((mIsPhoneBatteryLow == null) || (isLow!=mIsPhoneBatteryLow.booleanValue())) {
            CLog.i(TAG, "setPhoneBatteryLow " + mIsPhoneBatteryLow + "->" + isLow);
            TelemetryLogger.logFraud(new FraudTuple(isLow ? FraudTuple.FraudEvent.DEVICE_LOW_BATTERY : FraudTuple.FraudEvent.DEVICE_OKAY_BATTERY));
            mIsPhoneBatteryLow = isLow;
        }
    }
    
    public synchronized boolean isPhoneBatteryLow() {
        return mIsPhoneBatteryLow;
    }

    public BatteryTuple read() {
        // check power save state too
        Boolean powerSaveMode = BgTripUtils.getIsPowerSaveMode(mContext);
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything; it is null when no battery state is available.
        Intent statusIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (statusIntent != null) {
            BatteryTuple batteryTuple =  BatteryTuple.getBatteryTuple(mContext, statusIntent, powerSaveMode);
            return batteryTuple;
        } else {
            CLog.w(TAG, "read: could not access battery state");
            return null;
        }
    }

    public boolean isBatteryLevelAndPluggedStateOkToRecordDrive(BatteryTuple batteryTuple) {
        // A missing reading does not block recording.
        if (null == batteryTuple) return true;

        // plugged in is ok to monitor no matter the battery level
        if (batteryTuple.plugged != 0) {
            return true;
        }

        if (batteryTuple.low) {
            return false;
        }

        // Example: with a minimum of 20, an unplugged phone at 15 is refused, while the same phone
        // plugged in was already accepted above even if flagged low.
        int ok_level = AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip();

        boolean is_ok = (batteryTuple.level >= ok_level);
        return is_ok;
    }

    public boolean isBatteryOkToRecordDrive(boolean notifyUser) {
        BatteryTuple batteryTuple = read();
        // Without a reading it returns true and leaves the notification and stored state
        // untouched.
        if (null == batteryTuple) return true;

        boolean isLevelAndPluggedOk = isBatteryLevelAndPluggedStateOkToRecordDrive(batteryTuple);
        boolean isRecordingActive = isLevelAndPluggedOk;
        if (isRecordingActive && batteryTuple.powerSave != null && batteryTuple.powerSave) {
            // power save is set, turn off recording
            isRecordingActive = false;
        }

        if (notifyUser) {

            if ((mIsCmtBatteryOk == null) || (isRecordingActive != mIsCmtBatteryOk)) {
                CLog.i(TAG, "isBatteryOkToRecordDrive " + mIsCmtBatteryOk + "->" + isRecordingActive);
                // The notification follows only level and plug state, so with power save on and a
                // good battery it is hidden even though false is broadcast.
                if (!isLevelAndPluggedOk) {
                    ServiceNotificationManager.getInstance(mContext).show(ServiceNotificationType.SUSPENDED_LOW_BATTERY, -1);
                    TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.LOW_BATTERY, "" + batteryTuple.level));
                } else {
                    ServiceNotificationManager.getInstance(mContext).hide(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
                    TelemetryLogger.logFraud(new FraudTuple(FraudTuple.FraudEvent.OKAY_BATTERY, "" + batteryTuple.level));
                }

                Intent intent = new Intent("action.ACTION_BATTERY_STATUS");
                intent.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", isRecordingActive);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                TelemetryLogger.logBattery(batteryTuple);
                // Stored only inside this branch, so calls that do not notify never move the
                // change detection.
                mIsCmtBatteryOk = isRecordingActive;
            }
        }
        return isRecordingActive;
    }
}
