/*
 * One tag seen in a Bluetooth scan: its MAC text, a flag named isNewInactiveUUID, the platform
 * BluetoothDevice and the signal strength in rssi.
 */
package com.talvario.drivewell.model.types;

import android.bluetooth.BluetoothDevice;

public class ScannedTag {

    public final String mac;
    public final boolean isNewInactiveUUID;
    /**
     * The only non-final field, so the device can be replaced after construction.
     */
    public BluetoothDevice device;
    public final int rssi;

    public ScannedTag(String mac, boolean isNewInactiveUUID, BluetoothDevice device, int rssi) {
        this.mac = mac;
        this.isNewInactiveUUID = isNewInactiveUUID;
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isNewInactiveUUID=" + isNewInactiveUUID +
                ", device=" + device +
                ", rssi=" + rssi +
                '}';
    }
}
