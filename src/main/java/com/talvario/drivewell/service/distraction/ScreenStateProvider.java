package com.talvario.drivewell.service.distraction;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Reports whether the screen is on, using isInteractive() on API 20 and above
 * and isScreenOn() on older devices.
 */
public class ScreenStateProvider {
    private final PowerManager powerManager;

    private static ScreenStateProvider instance;

    /**
     * The application context is kept, so the singleton does not hold on to an Activity.
     */
    public static synchronized ScreenStateProvider getInstance(Context c) {
        if (null == instance) {
            instance = new ScreenStateProvider(c.getApplicationContext());
        }
        return instance;
    }

    private ScreenStateProvider(Context context) {
        powerManager = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
    }

    /**
     * Returns true if the screen of the device is on.
     */
    public boolean isScreenOn() {
        // KITKAT_WATCH is API 20, where isInteractive first exists. Older devices fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return isScreenOnLegacy();
        } else {
            return isInteractiveApi20();
        }
    }

    @TargetApi(20)
    private boolean isInteractiveApi20() {
        return powerManager.isInteractive();
    }

    @TargetApi(19)
    @Deprecated
    private boolean isScreenOnLegacy() {
        return powerManager.isScreenOn();
    }
}
