/*
 * Signs in and opens the panic button test screen. It sends five alternating screen-off and
 * screen-on broadcasts, as five power-button presses would, and expects the triggered dialog with
 * its body text.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest extends AppTest {
    @Test
    public void fivePowerButtonPressesRaiseTheAlarm() throws Exception {
        signIn();
        show("PanicButtonTestFragment");
        waitForScreen(PanicButtonFragment.class);
        for (int i = 0; i < 5; i++) {
            // Even passes send screen-off and odd ones screen-on: off, on, off, on, off. The main
            // looper is idled after each so the broadcast is handled before the next.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            ShadowLooper.idleMainLooper();
        }
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.panicButtonAboutTriggeredBody),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
