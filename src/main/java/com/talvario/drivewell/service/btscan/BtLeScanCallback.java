/*
 * Legacy startLeScan callback. It hands each scan result to every handler whose pattern list holds
 * a 16-byte entry equal to bytes 9 through 24 of the raw scan record. stopAll releases every
 * handler once scanning ends.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * BtScan4 callback for scan results
 */

@Deprecated
@TargetApi(18)
public class BtLeScanCallback implements BluetoothAdapter.LeScanCallback {
    private final String TAG = "BtScan4Callback";
    private final List<BtScanTagHandler> targets;

    BtLeScanCallback(List<BtScanTagHandler> targets) {
        this.targets = targets;
    }

    void stopAll() {
        for (BtScanTagHandler handler: targets) {
            handler.release();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results without a device or a raw record are dropped before any handler sees them.
        if (device == null || scanRecord == null) {
            return;
        }

        for (BtScanTagHandler btScanTagHandler : targets) {
            boolean isUuidMatch = false;

            for (byte[] manufacturerData : btScanTagHandler.uuids) {
                boolean match = true;
                // 0x10 means 16 bytes are compared, so each pattern must be at least 16 bytes
                // long. The first mismatch abandons that pattern. One matching pattern is enough,
                // and the same device can go to several handlers.
                for (int j = 0; j < 0x10; j++) {
                    // manufacturer data is bytes 9-24 in the scan record
                    if (scanRecord[j + 9] != manufacturerData[j]) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    // we match, so declare this a service-uuid match and break out
                    isUuidMatch = true;
                    break;
                }
            }

            if (isUuidMatch) {
                btScanTagHandler.onDeviceFound(device, scanRecord, rssi);
            }
        }
    }
}
