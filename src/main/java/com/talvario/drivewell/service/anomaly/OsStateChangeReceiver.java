/*
 * Reacts to system broadcasts about power, battery and Bluetooth audio connections by forwarding
 * each one to a service component. Every broadcast first initialises CmtService with the intent.
 * Plugging or unplugging power marks the device not still and pokes BgTripReceiver, and battery
 * low or okay updates BatteryMonitor. Headset or A2DP connect and disconnect events mark the
 * device not still and pass the device to BtAutoManager.
 */
package com.talvario.drivewell.service.anomaly;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.btscan.BtAutoManager;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.stillness.StillnessDetector;

/**
 * A Broadcast receiver for OS changes: power connect/disconnect, battery level and
 * bluetooth headset / A2DP connection state.
 */
public class OsStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Runs for every received action, including any that no branch below handles.
        CmtService.init(context, "OsStateChangeReceiver", intent);

        if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            StillnessDetector.setDeviceNotStill(context, null, "power");
            BgTripReceiver.poke(OsStateChangeReceiver.class.getSimpleName(), context);
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            BatteryMonitor.get(context).setPhoneBatteryLow(true);
            // Both battery branches set the low flag first and then call
            // isBatteryOkToRecordDrive(true), discarding its result.
            BatteryMonitor.get(context).isBatteryOkToRecordDrive(true);
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            BatteryMonitor.get(context).setPhoneBatteryLow(false);
            BatteryMonitor.get(context).isBatteryOkToRecordDrive(true);
        } else if (
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

            // Runs for every headset or A2DP state change, including connecting and disconnecting
            // states that are otherwise ignored below.
            StillnessDetector.setDeviceNotStill(context, null, "bt_auto");

            // bt state changed
            try {
                // Yields -1 when the extra is absent, which matches neither handled state.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                // only connected / disconnected states are handled
                if (state == BluetoothProfile.STATE_CONNECTED
                        || state == BluetoothProfile.STATE_DISCONNECTED) {
                    // getExtras() returns null when the intent has no extras; any exception in
                    // this block, including a failed cast, is caught and logged instead of
                    // escaping onReceive.
                    BluetoothDevice btDevice = (BluetoothDevice) intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice != null) {
                        BtAutoManager.getInstance(context).onConnectionStateChanged(state, btDevice);
                    } else {
                        CLog.w(OsStateChangeReceiver.class.getSimpleName(), action + " null device state=" + state);
                    }
                }
            } catch (Exception e) {
                CLog.e(OsStateChangeReceiver.class.getSimpleName(), action, e);
            }
        }
    }
}
