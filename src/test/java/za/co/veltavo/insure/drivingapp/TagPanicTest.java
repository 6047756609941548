/*
 * Turns on the panic toggle in settings and gives a GPS fix. It waits for the tag connection, then
 * sends five alternating screen broadcasts and expects a panic alert carrying the fix's latitude.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.service.tag.TagController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.TagDevice;

@RunWith(RobolectricTestRunner.class)
public class TagPanicTest extends AppTest {
    @Test
    public void fiveScreenPressesInTheCarSendAPanicAlert() throws Exception {
        serverUser(1).getAsJsonObject("profile").addProperty("tag_user", true);
        TagDevice tag = tag(0, true, 1);
        bluetooth = true;
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        android.widget.CompoundButton panic = (android.widget.CompoundButton) view(R.id.settingsPanicToggle);
        // One click must leave the switch checked, so panic mode starts off.
        panic.performClick();
        org.junit.Assert.assertTrue(panic.isChecked());
        // The fix comes before the presses so the alert has this location to report.
        gpsFix(-26.2041, 28.0473);
        waitForTag("the tag connected", tag, TagController::isConnected);
        for (int i = 0; i < 5; i++) {
            // Even steps send screen off and odd ones screen on, so five presses give off, on,
            // off, on, off.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            // The recording service handles screen changes on its own thread: each press is
            // handled before the clock moves on, or two presses fall in one moment and one drops.
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        waitForTag("the panic alert", null, () -> alert("panic_button_alert") != null);
        org.junit.Assert.assertTrue(alert("panic_button_alert"), alert("panic_button_alert").contains("\"lat\":-26.2041"));
    }
}
