/*
 * Carries a Bluetooth auto-connection event, made of a connected flag and a device string, and
 * turns it into an Intent or back from one. toIntent and fromIntent must stay in step on the two
 * private extra keys.
 */
package com.talvario.drivewell.service.types;

import android.content.Intent;

import com.talvario.drivewell.service.CLog;

public class BtAutoEvent {
    private static final String EXTRA_BT_AUTO_CONNECTED = "EXTRA_BT_AUTO_CONNECTED";
    private static final String EXTRA_BT_AUTO_DEVICE = "EXTRA_BT_AUTO_DEVICE";
    private static final String TAG = "BtAutoEvent";
    public final boolean isConnected;
    public final String mac;

    public BtAutoEvent(boolean isConnected, String mac) {
        this.isConnected = isConnected;
        this.mac = mac;
    }


    @Override
    public String toString() {
        return "BtAutoEvent{" +
                "isConnected=" + isConnected +
                ", mac='" + mac + '\'' +
                '}';
    }


    public Intent toIntent() {
        Intent intent = new Intent("com.talvario.action.ACTION_BT_AUTO");
        intent.putExtra(EXTRA_BT_AUTO_CONNECTED, isConnected);
        intent.putExtra(EXTRA_BT_AUTO_DEVICE, mac);
        return intent;
    }

    /**
     * A missing connected extra reads as true and a missing device extra reads as null. Any
     * exception, such as from a null intent, is logged and gives null, so callers must check the
     * result.
     */
    public static BtAutoEvent fromIntent(Intent intent) {
        try {
            boolean connected = intent.getBooleanExtra(EXTRA_BT_AUTO_CONNECTED, true);
            String device = intent.getStringExtra(EXTRA_BT_AUTO_DEVICE);
            return new BtAutoEvent(connected, device);
        } catch (Exception e) {
            CLog.e(TAG, "Failed to parse BtAutoEvent", e);
            return null;
        }
    }

}
