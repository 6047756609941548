/*
 * Receives the broadcasts that PendingIntent-based BLE scans deliver, routes each one by action to
 * the TAG or SVR scan manager, and passes errors or results to that manager's controller. Unknown
 * actions are logged and ignored. CmtService.init runs before any routing.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

import java.util.List;

@TargetApi(26)
public class BtScan8Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, "BtScan8Receiver", intent);

        BtScanRegistrar registrar;

        String action = intent.getAction();
        if ("com.talvario.btscan.action.ACTION_TAG_CALLBACK".equals(action)) {
            registrar = TagScanManager.getInstance(context);
        } else if ("com.talvario.btscan.action.ACTION_SVR_CALLBACK".equals(action)) {
            registrar = SvrScanManager.getInstance(context);
        } else {
            CLog.e("BtScan8Receiver", "onReceive unexpected " + action);
            return;
        }

        // The extra defaults to 0, so an intent without an error code is treated as a success.
        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (errorCode > 0) {
            CLog.w("BtScan8Receiver", "error code=" + errorCode);
            // An error intent goes only to onScanFailed; any results it also carries are not
            // processed.
            registrar.getController().onScanFailed(errorCode);
            return;
        }

        if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
            List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // The callback type defaults to 0 when absent. Each result in the batch is passed on
            // one at a time with the same callback type.
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 0);
            if (results!=null) {
                for (ScanResult result : results) {
                    registrar.getController().onScanResult(callbackType, result);
                }
            }
        }
    }
}
