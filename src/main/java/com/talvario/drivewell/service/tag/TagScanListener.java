package com.talvario.drivewell.service.tag;

import android.bluetooth.BluetoothDevice;

/**
 * Listener interface for interface between Scanner and Connector
 */
public interface TagScanListener {
    /**
     * Return true to accept this advertisement; false means ignore the report.
     */
    boolean validateTag(BluetoothDevice device, byte[] manufacturerData, int rssi);

    void onTagScanned(BluetoothDevice device, byte[] manufacturerData);
}
