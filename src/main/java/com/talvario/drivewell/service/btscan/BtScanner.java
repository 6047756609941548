/*
 * Base class for filtered low-power BLE scans of one scan type. Subclasses supply the manufacturer
 * data patterns, and each pattern becomes a ScanFilter. startScan and stopScan check permissions
 * and scanner availability on the calling thread and report those failures at once. The actual
 * registration or removal is posted to the main looper and done under the instance lock, and its
 * outcome goes to the RegistrationCallback. On Android O and later, each start or stop covers two
 * registrations with the same filters: the ScanCallback and a PendingIntent broadcast to
 * BtScan8Receiver.
 */
package com.talvario.drivewell.service.btscan;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner that runs white-listed BLE scans to discover specific devices.
 * White-listing is performed via ScanFilters on manufacturer data.
 *
 * A scanner instance should be used for one type of scan at a time.
 * If multiple scan types are needed, multiple instances should be used.
 *
 * NOTE: BT4 scanning does not filter, and is not implemented here. Instead
 * it relies on startLeScan.
 */
@TargetApi(21)
abstract class BtScanner {
    private final String tag = "BtScan5Scanner";
    private final ScanCallback callback;
    final BtScanType scanType;
    private final ScanSettings scanSettings;
    private final int manufacturerId;
    final Context context;

    BtScanner(Context context, BtScanType scanType, ScanCallback callback) {
        // The application context is kept because it is also used for the PendingIntent, which can
        // outlive the caller.
        this.context = context.getApplicationContext();
        this.scanType = scanType;
        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        this.manufacturerId = 76;
        this.callback = callback;
    }

    // guards the scanner
    private final BtScanner lock = this;

    void startScan(final int id, @NonNull final RegistrationCallback callback) {
        // One filter per pattern. The platform delivers a result when any filter matches, so each
        // pattern is an alternative. Patterns are read when startScan is called, so subclasses may
        // return a fresh list each time.
        final List<ScanFilter> filters = new ArrayList<>();
        for (byte[] bytes : getManufacturerData()) {
            ScanFilter filter = new ScanFilter.Builder().setManufacturerData(manufacturerId, bytes).build();
            filters.add(filter);
        }

        if (!TagConstants.hasScanPermissions(context)) {
            callback.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }

        final BluetoothLeScanner scanner = getScanner(context, true);
        if (scanner==null) {
            callback.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        // The posted work runs later on the main thread, so success or failure is reported to
        // callback asynchronously, after this method returns.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            int result = scanner.startScan(filters, scanSettings, getCallbackIntent());
                            // A non-zero result aborts before the ScanCallback scan is started, so
                            // on O and later both registrations start or neither does.
                            if (result != 0) {
                                callback.onFailure(new Exception(id + " PendingIntent scan registration failed: " + result));
                                return;
                            }
                        }
                        // BtScanner.this.callback is the ScanCallback field; the parameter named
                        // callback is the RegistrationCallback that receives the outcome.
                        scanner.startScan(filters, scanSettings, BtScanner.this.callback);
                        callback.onSuccess();
                    } catch (final IllegalStateException e) {
                        CLog.w(tag, id + " Bluetooth is not turned on");
                        callback.onFailure(e);
                    } catch (final Exception e) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    void stopScan(final int id, @NonNull final RegistrationCallback callback) {
        if (!TagConstants.hasScanPermissions(context)) {
            callback.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }

        // Stopping does not require an enabled adapter, unlike starting.
        final BluetoothLeScanner scanner = getScanner(context, false);
        if (scanner==null) {
            callback.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // getCallbackIntent builds an equal PendingIntent (same component,
                            // action and request code), so this removes the one registered by
                            // startScan.
                            scanner.stopScan(getCallbackIntent());
                        }
                        scanner.stopScan(BtScanner.this.callback);
                        callback.onSuccess();
                    } catch (final IllegalStateException e) {
                        CLog.w(tag, id + " Bluetooth is not turned on");
                        callback.onFailure(e);
                    } catch (final Exception e) {
                        CLog.e(tag, id + " unregister", e);
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    @Nullable
    private BluetoothLeScanner getScanner(Context context, boolean requireAdapterEnabled) {
        BluetoothAdapter adapter = TagConstants.getAdapter(context);
        if (adapter==null) {
            return null;
        }
        if (requireAdapterEnabled && !adapter.isEnabled()) {
            return null;
        }

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner==null) {
            CLog.e(tag, "Failed to getBluetoothLeScanner");
            return null;
        }
        return scanner;
    }

    private PendingIntent getCallbackIntent() {
        Intent intent = new Intent(context, BtScan8Receiver.class);
        intent.setAction(scanType==BtScanType.SVR? "com.talvario.btscan.action.ACTION_SVR_CALLBACK":"com.talvario.btscan.action.ACTION_TAG_CALLBACK");
        // Request code 0 with a per-type action gives SVR and TAG scans separate PendingIntents,
        // while repeated calls for one type resolve to the same one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    abstract List<byte[]> getManufacturerData();

}
