/*
 * Scans for Bluetooth LE tags whose advertised 16-byte UUID matches a configured list, and reports
 * each newly seen MAC address once to a callback. A background thread repeats a cycle: it checks
 * TagStatusManager for a connected tag, runs an LE scan for 14 seconds, stops it, then pauses for
 * 1 second. Scan results and the connected-tag check both go through recordMacAddress. That method
 * deduplicates under the instance lock and posts the callback to the Handler. reset() clears the
 * deduplication set so tags are reported again.
 */
package com.talvario.drivewell.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.tag.TagStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TagScanner {
    private final static String TAG = "TagScanner";

    /**
     * Invoked on mHandler's thread, never on the scan or duty-cycle thread.
     */
    private final TagScannerCallback mCallback;
    private final TagStatusManager mTagStatusManager;
    private final ScanResponseHandler mScanResponseHandler;
    private final Thread mBluetoothDutyCycleTask;
    private final Handler mHandler;
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final List<byte[]> mUuids;
    /**
     * MACs already passed to the callback; guarded by the TagScanner monitor.
     */
    private final Set<String> mHandledMacs = new HashSet<>();
    /**
     * True when the generic UUID is configured, which enables the looser second comparison in
     * onLeScan.
     */
    private final boolean mMatchGenericBeacon;

    /**
     * A null or empty uuids list defaults to both the generic and LinkMe UUIDs. new Handler()
     * binds to the calling thread's Looper, so the constructor must run on a thread that has one.
     */
    public TagScanner(@NonNull Context context, List<byte[]> uuids, @NonNull TagScannerCallback callback) {
        mContext = context;
        mCallback = callback;
        mTagStatusManager = TagStatusManager.get(context);
        mScanResponseHandler = new ScanResponseHandler();
        mBluetoothDutyCycleTask = new Thread(new BluetoothDutyCycleTask(), "BluetoothDutyCycleThread");
        mHandler = new Handler();

        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager.getAdapter();

        if (uuids != null && uuids.size() != 0) {
            mUuids = uuids;
            boolean containsGeneric = false;
            for (byte[] u : mUuids) {
                if (Arrays.equals(u, TagConstants.DRIVEWELL_GENERIC_UUID)) {
                    containsGeneric = true;
                    break;
                }
            }
            mMatchGenericBeacon = containsGeneric;
        } else {
            // no UUIDs given, look for both tags.
            mUuids = new ArrayList<>();
            mUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            mUuids.add(TagConstants.LINKME_UUID);
            mMatchGenericBeacon = true;
        }
    }

    /**
     * After clearing, every tag is reported again the next time it is seen or found connected.
     */
    public synchronized void reset() {
        mHandledMacs.clear();
    }

    /**
     * The duty-cycle Thread is created once in the constructor, and Thread.start throws
     * IllegalThreadStateException on a second call, so this works once per instance.
     */
    public synchronized void startTagScan() {
        CLog.i(TAG, "startTagScan");
        mBluetoothDutyCycleTask.start();
    }

    /**
     * Holding the lock here pairs with the check in the duty loop, so the loop cannot start a new
     * scan after this stop runs.
     */
    public synchronized void stopTagScan() {
        CLog.i(TAG, "stopTagScan");
        mBluetoothDutyCycleTask.interrupt();
        startStopScan(false);
    }

    /**
     * Does nothing when BLUETOOTH_ADMIN is not granted.
     */
    private void startStopScan(boolean start) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            if (start) {
                mAdapter.startLeScan(mScanResponseHandler);
            } else {
                mAdapter.stopLeScan(mScanResponseHandler);
            }
        }
    }

    /**
     * Lets a connected tag reach the callback even if the scan sees no matching advertisement from
     * it.
     */
    private void findConnectedBeacons() {
        String macAddr = mTagStatusManager.getConnectedTagMacAddress();
        if (macAddr != null) {
            CLog.i(TAG, "Connected to " + macAddr);
            recordMacAddress(macAddr);
        }
    }

    /**
     * Check and add happen atomically, so a MAC found by both the scan and the connected check is
     * reported only once. The callback itself runs outside the lock.
     */
    private void recordMacAddress(String macAddr) {
        synchronized (this) {
            if (mHandledMacs.contains(macAddr)) {
                return;
            }
            mHandledMacs.add(macAddr);
        }

        final String mac = macAddr;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.handleTag(mac);
            }
        });
    }

    private class BluetoothDutyCycleTask implements Runnable {
        @Override
        public void run() {
            // run cycles continuously, until we're interrupted.
            // every cycle, look for either connected tags or advertising tags.

            try {
                while (!Thread.interrupted()) {
                    // find advertised beacons for 14 seconds
                    findConnectedBeacons();
                    synchronized (TagScanner.this) {
                        // Re-checked inside the lock that stopTagScan holds, closing the gap
                        // between the loop test and startLeScan.
                        if (Thread.interrupted()) {
                            break;
                        }
                        startStopScan(true);
                    }
                    // An interrupt during either sleep throws and ends the loop.
                    Thread.sleep(14000L);

                    // stop scanning, sleep for one second
                    startStopScan(false);
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private class ScanResponseHandler implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Records shorter than 25 bytes (offset 9 plus 16 UUID bytes) are dropped before any
            // indexing.
            if (scanRecord == null || scanRecord.length < 9 + 16) {
                return;
            }
            boolean match = false;
            for (byte[] uuid : mUuids) {
                boolean fail = false;
                for (int i = 0; i < 16; ++i) {
                    // the 16-byte UUID starts at offset 9 of the scan record
                    if (scanRecord[9 + i] != uuid[i]) {
                        fail = true;
                        break;
                    }
                }
                if (!fail) {
                    match = true;
                    break;
                }
            }
            // Compares byte 0, then sets i to 2, so the loop increment resumes at byte 3 and
            // checks bytes 3 to 15.
            if (!match && mMatchGenericBeacon) {
                boolean fail = false;
                for (int i = 0; i < 16; ++i) {
                    if (scanRecord[9 + i] != TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        fail = true;
                        break;
                    }
                    if (i == 0) {
                        // for the generic tag, skip bytes 1 and 2
                        i = 2;
                    }
                }
                match = !fail;
            }

            if (match) {
                // Lowercased with Locale.US so the deduplication keys do not depend on the device
                // locale.
                String macAddr = bluetoothDevice.getAddress().toLowerCase(Locale.US);
                recordMacAddress(macAddr);
            }
        }
    }

}
