/*
 * Scanner whose filters are the three SVR states (active, parked and inactive), each converted by
 * TagConstants.getManufactureData.
 */
package com.talvario.drivewell.service.btscan;

import android.bluetooth.le.ScanCallback;
import android.content.Context;

import com.talvario.drivewell.api.TagConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth scanner for SVR manufacturer data.
 */
public class SvrScanner extends BtScanner {
    private final String tag = "BtScan5SvrScanner";
    private List<byte[]> manufacturerDataList;
    SvrScanner(Context context, ScanCallback callback) {
        super(context, BtScanType.SVR, callback);
        // The list is built once here and the same list is returned on every getManufacturerData
        // call, so SVR filters never change during the instance's life.
        manufacturerDataList = new ArrayList<>();
        manufacturerDataList.add(TagConstants.getManufactureData(TagConstants.SVR_UUID_ACTIVE));
        manufacturerDataList.add(TagConstants.getManufactureData(TagConstants.SVR_UUID_PARKED));
        manufacturerDataList.add(TagConstants.getManufactureData(TagConstants.SVR_UUID_INACTIVE));
    }

    @Override
    List<byte[]> getManufacturerData() {
        return manufacturerDataList;
    }
}
