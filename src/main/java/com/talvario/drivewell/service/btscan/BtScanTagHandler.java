/*
 * Pairs a named TagScanListener and its UUID list with a one-slot buffer of the last device the
 * listener accepted. onDeviceFound() asks the listener to validate each result and keeps the
 * device and scan record if it passes. release() hands the buffered device to the listener once
 * and empties the slot.
 */
package com.talvario.drivewell.service.btscan;

import android.bluetooth.BluetoothDevice;

import com.talvario.drivewell.service.tag.TagScanListener;

import java.util.List;

public class BtScanTagHandler {
    public final String logTag = "BtScanTagHandlerUuids";
    final String name;
    final TagScanListener filter;
    final List<byte[]> uuids;

    BluetoothDevice device;
    byte[] scanRecord;

    BtScanTagHandler(String name, TagScanListener filter, List<byte[]> uuids) {
        this.name = name;
        this.filter = filter;
        this.uuids = uuids;
    }

    void onDeviceFound(BluetoothDevice device, byte[] scanRecord, int bestRssi) {
        // Each accepted result replaces the previous one; a rejected result leaves the earlier
        // device in place.
        if (filter.validateTag(device, scanRecord, bestRssi)) {
            // remember the accepted device until it is released
            this.device = device;
            this.scanRecord = scanRecord;
        }
    }

    // Hands the remembered device to the listener and clears it.
    void release() {
        // With nothing buffered, release() does nothing, so a second call delivers nothing.
        if (this.device != null) {
            filter.onTagScanned(this.device, scanRecord);
            this.device = null;
            this.scanRecord = null;
        }

    }

    @Override
    public String toString() {
        return "["+name+","+filter+"]";
    }
}
