/*
 * Scan callback that validates each scan result through its listener and passes accepted devices
 * and raw record bytes on to it. It also tracks a failure flag and an exponential backoff window
 * for callers that decide when to retry. Each instance takes a sequential id for logging.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagScanListener;

import java.util.List;

/**
 * Callback that sends Bluetooth scan updates to a {@link TagScanListener} registered
 * by an {@link BtScanRegistrar}.
 */

@TargetApi(21)
public class BtScanCallback extends ScanCallback {
    public final String tag = "BtScan5Callback";
    private TagScanListener listener;
    /**
     * Set by any scan failure other than already-started; cleared by the next result with a record
     * or when a backoff starts.
     */
    private boolean failed = false;
    private long lastBackoffTime = 0;
    private int backoffCount = 0;

    /**
     * Shared counter used only to number instances; it is not synchronized.
     */
    private static int nextId = 0;
    private final int id;
    private final BtScanType scanType;

    BtScanCallback(BtScanType scanType, TagScanListener listener) {
        this.scanType = scanType;
        this.id = nextId++;
        this.listener = listener;
    }

    public String toString() {
        return "[" + scanType + "-" + id + "]";
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord==null) {
            CLog.w(tag, "Scan record is null");
            return;
        }

        // A record-bearing result shows the scan is working again, so an earlier failure no longer
        // counts.
        failed = false;
        BluetoothDevice device = result.getDevice();
        byte[] bytes = scanRecord.getBytes();

        if (!listener.validateTag(device, bytes, result.getRssi())) {
            return;
        }

        listener.onTagScanned(device, bytes);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);

        // Already-started means a scan with this callback is running, so it is not treated as a
        // failure.
        if (errorCode!=ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            CLog.e(tag, "onScanFailed " + errorCode);
            failed = true;
        }
    }

    boolean isFailed() {
        return failed;
    }

    boolean isBackoffExpired() {
        long now = SystemClock.elapsedRealtime();
        // The window is 60 s times 1.05 to the backoff count: 60000 ms at count 0, and about 97734
        // ms at count 10. Since lastBackoffTime starts at 0, the first check is expired once more
        // than a minute has passed since boot.
        double backoffMillis = 1000 * 60 * Math.pow(1.05, backoffCount);
        return (now - lastBackoffTime) > backoffMillis;
    }

    void onBackoffStarted() {
        failed = false;
        backoffCount++;
        lastBackoffTime = SystemClock.elapsedRealtime();
    }
}
