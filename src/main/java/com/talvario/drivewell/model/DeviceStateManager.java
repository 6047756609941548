/*
 * Turns system broadcasts about connectivity, location providers, Wi-Fi and Bluetooth into enum
 * events posted on the bus. A local permission-granted broadcast becomes a location-change event
 * plus a configuration update. Both receivers are registered in onStart and unregistered in
 * onStop, and mBroadcastReceiverIsRegistered keeps those two calls paired.
 */
package com.talvario.drivewell.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.WiFiStateChange;
import com.talvario.drivewell.service.CLog;

/**
 * Listen on a bunch of device location system broadcasts and re-publish them on the bus.
 */
public class DeviceStateManager extends AbstractManager {

    private static final String TAG = "DeviceStateManager";

    /**
     * Guards unregisterServiceReceiver, so onStop without a prior registration never calls
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean mBroadcastReceiverIsRegistered = false;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A missing extra reads as false, so a broadcast without it is posted as
                // CONNECTED.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // convert to an enum for safety
                BusProvider.getInstance().post(noConnectivity ? NetworkStateChange.DISCONNECTED : NetworkStateChange.CONNECTED);
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                BusProvider.getInstance().post(LocationProviderChange.CHANGE);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Only the enabled and disabled states are posted. Enabling, disabling and a
                // missing extra (read as -1) post nothing.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                // there is also EXTRA_PREVIOUS_WIFI_STATE
                if (state<0) {
                    // unknown state
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    BusProvider.getInstance().post(WiFiStateChange.CONNECTED);
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    BusProvider.getInstance().post(WiFiStateChange.DISCONNECTED);
                }
            } else {
                // Every other action goes to checkBt, which ignores anything but Bluetooth state
                // changes. A global broadcast with the permission-granted action, which this
                // filter also lists, ends here and posts nothing.
                checkBt(action, intent);
            }
        }
    };

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reaches this receiver only through LocalBroadcastManager, that is, from within this
            // app's process.
            if (action.equals("com.talvario.action.ACTION_GPS_PERMISSION_GRANTED")) {
                BusProvider.getInstance().post(LocationProviderChange.CHANGE);
                // Runs after the bus event is posted, so subscribers see the provider change
                // before the configuration is updated.
                mModel.getConfiguration().onLocationPermissionGranted(); // we know we are running with permissions now,update the device features
            }

        }
    };

    DeviceStateManager(Model model) {
        super(model);
    }

    @Override
    void onStart() {
        super.onStart();
        registerServiceReceiver();
    }

    @Override
    void onStop() {
        super.onStop();
        unregisterServiceReceiver();
    }

    private void registerServiceReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intent.addAction("com.talvario.action.ACTION_GPS_PERMISSION_GRANTED");
        intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        addBtFilter(intent);

        Context context = mModel.getContext();
        // The same model context is used for registering here and unregistering in
        // unregisterServiceReceiver.
        context.registerReceiver(mBroadcastReceiver, intent);

        IntentFilter localIntent = new IntentFilter();
        localIntent.addAction("com.talvario.action.ACTION_GPS_PERMISSION_GRANTED");

        // The local receiver is registered and unregistered together with the system one, so a
        // single flag covers both.
        LocalBroadcastManager.getInstance(mModel.getContext()).registerReceiver(mLocalBroadcastReceiver, localIntent);

        mBroadcastReceiverIsRegistered = true;
    }

    @TargetApi(18)
    private void addBtFilter(IntentFilter intent) {
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    private void unregisterServiceReceiver() {
        if (mBroadcastReceiverIsRegistered) {
            Context context = mModel.getContext();
            context.unregisterReceiver(mBroadcastReceiver);

            LocalBroadcastManager.getInstance(mModel.getContext()).unregisterReceiver(mLocalBroadcastReceiver);
            mBroadcastReceiverIsRegistered = false;
        }
    }

    @TargetApi(18)
    private void checkBt(String action, Intent intent) {
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Any value other than STATE_ON posts OFF, including the turning-on and turning-off
            // states and a missing extra. Example: STATE_TURNING_ON leaves enabled false and posts
            // OFF.
            int v = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            boolean enabled=false;
            if (v == BluetoothAdapter.STATE_OFF) {
                CLog.i(TAG, "BTLE switched off");
                enabled = false;
            } else if ((v == BluetoothAdapter.STATE_ON)) {
                CLog.i(TAG, "BTLE switched on");
                enabled = true;
            }
            BusProvider.getInstance().post(enabled ? BluetoothStateChange.ON : BluetoothStateChange.OFF);
        }
    }

}
