package com.talvario.drivewell.app;

import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric runs the app under this subclass (its "Test" + application name convention). The
 * host reports the fingerprint of a generic emulator image, so the app takes its stub sensor
 * engine instead of loading native code. As on Android, an uncaught exception reaches a default
 * handler: here it is kept, and the test that was running fails.
 */
public class TestDwApplication extends DwApplication {
    public static final List<Throwable> UNCAUGHT = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            UNCAUGHT.add(e);
        });
        ShadowBuild.setFingerprint("generic/robolectric");
        super.onCreate();
    }
}
