/*
 * Sticky service that runs legacy BLE scans on a background thread, in a repeating cycle of about
 * 17 seconds on and 3 seconds off. Before each cycle the loop rereads the configuration, the
 * stillness state and the tag connection state. It stops when neither SVR nor tag detection
 * applies, when the device is still, or when only tag detection is active and a tag is already
 * connected. Each cycle builds fresh handlers for the SVR patterns and/or the current tag
 * patterns, scans with one callback, then releases the handlers. When the loop exits, the service
 * stops itself.
 */
package com.talvario.drivewell.service.btscan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.stillness.StillnessDetector;
import com.talvario.drivewell.service.svr.SvrTagHandler;
import com.talvario.drivewell.service.tag.TagController;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that runs duty-cycled BtScan4 (startLeScan) scans for SVR and powered tags.
 */

public class BtScan4Service extends Service {

    private static final String TAG = "BtScan4Service";

    @Override
    public void onCreate() {
        super.onCreate();

        // A new loop thread starts each time the service is created. stopSelf at the end of the
        // loop lets a later start create a fresh one.
        Runnable r = new ScanLoopRunnable();
        new Thread(r).start();

        CLog.i(TAG, "created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed, which restarts the
        // loop through onCreate.
        return START_STICKY;
    }

    /**
     * Runs one scan period on the calling loop thread and blocks for its whole length. It returns
     * early with nothing started when the adapter or scan permissions are missing.
     */
    private void runScan(Context context, boolean isTag, boolean isSvr) {
        BluetoothAdapter adapter = TagConstants.getAdapter(context);

        if (adapter==null) {
            CLog.w(TAG, "Cannot access Bt adapter");
            return;
        }

        if (!TagConstants.hasScanPermissions(context)) {
            CLog.w(TAG, "Missing permissions");
            return;
        }

        List<BtScanTagHandler> btScanTagHandlers = new ArrayList<>();

        if (isSvr) {
            List<byte[]> svrManufacturerData = new ArrayList<>();
            svrManufacturerData.add(TagConstants.SVR_UUID_ACTIVE);
            svrManufacturerData.add(TagConstants.SVR_UUID_PARKED);
            svrManufacturerData.add(TagConstants.SVR_UUID_INACTIVE);

            BtScanTagHandler svrScanTagHandler = new BtScanTagHandler("svr", SvrTagHandler.getInstance(this), svrManufacturerData);
            btScanTagHandlers.add(svrScanTagHandler);
        }

        if (isTag) {
            // Tag patterns are fetched again on every scan, so changes in the tag list take effect
            // on the next cycle.
            List<byte[]> tagManufacturerData = TagController.getScanUuids(context, TAG);

            BtScanTagHandler tagScanTagHandler = new BtScanTagHandler("tag", TagController.getInstance(this), tagManufacturerData);
            btScanTagHandlers.add(tagScanTagHandler);
        }

        BtLeScanCallback scanCallback = new BtLeScanCallback(btScanTagHandlers);

        // run for 17 seconds, and then stop. That gives us a duty cycle of 17 on 3 off 17 on .....
        try {
            adapter.startLeScan(scanCallback);

            try {
                // An interrupt only shortens the on period; stopLeScan still runs afterwards.
                Thread.sleep(17000L);
            } catch (InterruptedException e) {
                CLog.w(TAG, "interrupted (on)");
            }

            adapter.stopLeScan(scanCallback);
        } catch (NullPointerException e) {
            CLog.w(TAG, "Null adapter in Bt4Scan: "+e.getMessage());
        } catch (SecurityException e) {
            CLog.w(TAG, "Security error in Bt4Scan: "+e.getMessage());
        }

        // Runs after success and after a caught exception, so the handlers are released after
        // every attempt that got past the checks.
        scanCallback.stopAll();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    private class ScanLoopRunnable implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Bt4ScanService");
            int count=0;

            while (true) {
                // Logs every sixth pass, starting with pass 0, to limit log volume.
                if (count%6==0) {
                    CLog.i(TAG, "ScanLoopRunnable "+count);
                }
                count++;

                AppConfiguration appConfig = AppConfiguration.getConfiguration(BtScan4Service.this);
                boolean isAuthenticated = appConfig.isAuthenticated();
                boolean isSvrEnabled = isAuthenticated && appConfig.isSvrEnabled();
                boolean isDriveDetectorTag = isAuthenticated && appConfig.getActiveDriveDetector() == DriveDetectorType.TAG;
                boolean isStill = StillnessDetector.get(BtScan4Service.this).isStill();

                // Both flags require authentication, so losing authentication also ends the loop.
                if (!(isSvrEnabled || isDriveDetectorTag)) {
                    break;
                }

                if (isStill) {
                    break;
                }

                if (TagController.isConnecting()) {
                    // if another thread is connecting, yield!
                    CLog.i(TAG, "skipping scan while connecting");
                } else {
                    // only suppress tag scanning if we're connected
                    // always scan SVR -- even if we're connected to a tag
                    if (!isSvrEnabled && isDriveDetectorTag && TagController.isConnected()) {
                        CLog.i(TAG, "terminating scan: connected");
                        break;
                    }

                    runScan(BtScan4Service.this, isDriveDetectorTag && !TagController.isConnected(), isSvrEnabled);
                }

                try {
                    // The 3-second gap also runs after a skipped pass, so while a tag is
                    // connecting the loop rechecks every 3 seconds.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    CLog.w(TAG, "interrupted (off)");
                }
            }

            CLog.i(TAG, "ScanLoopRunnable: stopping");
            stopSelf();
        }
    }

}
