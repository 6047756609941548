package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talvario.drivewell.app.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.AppServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: starts the app server stand-in and launches the app from its launcher, as
 * Android does.
 */
public abstract class AppTest {
    protected AppServer server;
    protected ActivityController<DwApp> controller;
    protected DwApp app;

    @Before
    public void startServer() throws Exception {
        server = AppServer.load(AppServer.DEFAULT_DATA).start();
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds (network calls finish on other threads). */
    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Launches the splash screen and follows it to the main activity it opens. */
    protected DwApp launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor("the main activity", () -> (next[0] = Shadows.shadowOf(splash).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(DwApp.class, next[0]).setup();
        app = controller.get();
        ShadowLooper.idleMainLooper();
        return app;
    }

    protected Fragment current() {
        return app.getSupportFragmentManager().findFragmentById(com.talvario.drivewell.R.id.container);
    }

    protected void waitForScreen(Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        assertNotNull(current().getView());
    }
}
