/*
 * Turns a BtScanner's asynchronous register and unregister callbacks into blocking calls and
 * remembers the outcome. start() and stop() issue the request, then wait up to 30 seconds on a
 * latch for onSuccess or onFailure. A cached Boolean (true, false or unknown) lets repeated calls
 * skip the scanner unless forced. Subclasses supply the scan type.
 */
package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.CLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Binds a scanner and its controller for convenience
abstract class BtScanRegistrar {
    private final BtScanner scanner;
    private final BtScanCallback controller;
    private final Context appContext;

    BtScanRegistrar(@NonNull Context context, @NonNull BtScanCallback controller, @NonNull BtScanner scanner) {
        this.appContext = context.getApplicationContext();
        this.controller = controller;
        this.scanner = scanner;
    }



    // null when the registration state is unknown
    private Boolean lastRegistered = null;

    /**
     * Synchronized because the scanner's callbacks may run on a different thread from the caller
     * of start() and stop().
     */
    private synchronized Boolean getLastRegistered() {
        return lastRegistered;
    }

    private synchronized void setLastRegistered(Boolean value) {
        this.lastRegistered = value;
    }


    /**
     * Registers when forced, when the state is unknown or false, or when the controller reports a
     * failure whose backoff has expired. For example, with lastRegistered true and no failure, it
     * returns at once without touching the scanner.
     */
    void start(final int scanType, boolean force) throws InterruptedException {
        Boolean lastRegistered = getLastRegistered();
        if (force||lastRegistered==null||!lastRegistered||(controller.isFailed()&&controller.isBackoffExpired())) {
            final CountDownLatch latch = new CountDownLatch(1);

            scanner.startScan(scanType, new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    CLog.i("BtScanRegistrar", scanType + " start: registered " + scanner.scanType + " " + ((controller.isFailed()) ? " due to previous failure" : ""));
                    // onBackoffStarted() runs on every successful registration, including retries
                    // after a failure.
                    controller.onBackoffStarted();
                    setLastRegistered(true);
                    latch.countDown();
                }

                @Override
                public void onFailure(Exception ex) {
                    // A failure marks the scan as unregistered, so the next unforced start() tries
                    // again.
                    CLog.w("BtScanRegistrar", scanType + "start: failed to register " + ((ex != null) ? ex.getMessage() : ""));
                    setLastRegistered(false);
                    latch.countDown();
                }
            });

            // The await result is ignored. If neither callback fires within 30 seconds, the method
            // returns with the state unchanged, and a late callback still updates it.
            latch.await(30L, TimeUnit.SECONDS);
        }
    }

    // When force is true the scan is stopped even if it is believed to be unregistered.
    void stop(final int scanType, boolean force) throws InterruptedException {
        // Without scan permissions the scanner is not called, and the scan is recorded as
        // unregistered.
        if (!TagConstants.hasScanPermissions(appContext)) {
            setLastRegistered(false);
            return;
        }
        // don't unregister if we didn't register
        Boolean lastRegistered = getLastRegistered();
        // An unknown state without force is treated as unregistered and the scanner is not called,
        // for example on the first stop() after the process starts.
        if (!force&&lastRegistered==null) {
            setLastRegistered(false);
            return;
        }
        // force is tested first, so when it is true and lastRegistered is null the null Boolean is
        // never unboxed; otherwise lastRegistered is non-null here.
        if (force||lastRegistered) {
            final CountDownLatch latch = new CountDownLatch(1);

            scanner.stopScan(scanType, new RegistrationCallback() {
                @Override
                public void onSuccess() {
                    setLastRegistered(false);
                    CLog.i("BtScanRegistrar", scanType + " stop: unregistered " + scanner.scanType);

                    latch.countDown();
                }

                @Override
                public void onFailure(Exception ex) {
                    CLog.w("BtScanRegistrar", scanType + " stop: failed to unregister " + ((ex != null) ? ex.getMessage() : ""));
                    // if there was an exception, the unregister should be assumed to have failed, false would imply success
                    setLastRegistered(null);
                    latch.countDown();
                }
            });

            // As in start(), a timeout returns without changing the cached state.
            latch.await(30L, TimeUnit.SECONDS);
        }
    }

    abstract BtScanType getScanType();

    BtScanCallback getController() {
        return controller;
    }

    @Override
    public String toString() {
        return "BtScanRegistrar{"+getScanType()+"}";
    }
}
