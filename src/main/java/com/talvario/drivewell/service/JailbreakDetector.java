package com.talvario.drivewell.service;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device appears rooted: a test-keys build, or an su binary in the usual places.
 */
public class JailbreakDetector {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/su/bin/su",
    };

    private JailbreakDetector() {
    }

    public static boolean isDeviceJailbroken() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
