package com.talvario.drivewell.service.btscan;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.talvario.drivewell.service.tag.TagController;

/**
 * Bluetooth scan manager for powered tags, implemented as a singleton.
 * Uses a {@link TagScanner} with the powered tag manufacturer data list.
 */
@RequiresApi(21)
class TagScanManager extends BtScanRegistrar {
    private static TagScanManager instance;

    /**
     * Created lazily on the first call and then reused. The callback is shared with the scanner,
     * so all results reach TagController.
     */
    public static synchronized TagScanManager getInstance(Context context) {
        if (instance==null) {
            BtScanCallback callback = new BtScanCallback(BtScanType.TAG, TagController.getInstance(context));
            BtScanner scanner = new TagScanner(context, callback);
            instance = new TagScanManager(context, callback, scanner);
        }
        return instance;
    }

    private TagScanManager(@NonNull final Context context, @NonNull final BtScanCallback callback, @NonNull final BtScanner scanner) {
        super(context, callback, scanner);
    }

    @Override
    BtScanType getScanType() {
        // Used to tell tag registrations apart from SVR registrations.
        return BtScanType.TAG;
    }
}
