/*
 * Scanner for powered tags; its filter patterns come from TagController.
 */
package com.talvario.drivewell.service.btscan;

import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.talvario.drivewell.service.tag.TagController;

import java.util.List;

/**
 * Bluetooth scanner for powered tags.
 */
public class TagScanner extends BtScanner {
    private final String tag= "BtScan5TagScanner";
    TagScanner(Context context, ScanCallback callback) {
        super(context, BtScanType.TAG, callback);
    }

    @Override
    List<byte[]> getManufacturerData() {
        // Called on each startScan, so the filters follow the controller's current tag data.
        return TagController.getScanManufacturerData(context, tag);
    }
}
