/*
 * Singleton that owns the SVR scan. The first call creates a BtScanCallback whose listener is the
 * SvrTagHandler, wraps it in an SvrScanner, and passes both to BtScanRegistrar. Later calls return
 * that instance and ignore their context.
 */
package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.talvario.drivewell.service.svr.SvrTagHandler;

/**
 * Bluetooth scan manager for SVR tags, implemented as a singleton.
 * Uses a {@link SvrScanner} with the SVR manufacturer data list.
 */
@RequiresApi(21)
class SvrScanManager extends BtScanRegistrar {
    private static SvrScanManager instance;

    public static synchronized SvrScanManager getInstance(Context context) {
        if (instance==null) {
            // The same callback object goes to the scanner and to the registrar, so failure and
            // backoff state seen by one is seen by the other.
            BtScanCallback callback = new BtScanCallback(BtScanType.SVR, SvrTagHandler.getInstance(context));
            BtScanner scanner = new SvrScanner(context, callback);
            instance = new SvrScanManager(context, callback, scanner);
        }
        return instance;
    }

    private SvrScanManager(@NonNull final Context context, @NonNull final BtScanCallback callback, @NonNull final BtScanner scanner) {
        super(context, callback, scanner);
    }

    @Override
    BtScanType getScanType() {
        return BtScanType.SVR;
    }
}
