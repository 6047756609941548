package com.talvario.drivewell.app;

import org.robolectric.shadows.ShadowBuild;

/**
 * Robolectric runs the app under this subclass (its "Test" + application name convention). The
 * host reports the fingerprint of a generic emulator image, so the app takes its stub sensor
 * engine instead of loading native code.
 */
public class TestDwApplication extends DwApplication {
    @Override
    public void onCreate() {
        ShadowBuild.setFingerprint("generic/robolectric");
        super.onCreate();
    }
}
