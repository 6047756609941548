/*
 * Signs in, opens settings and signs out through the deregister button. It then checks both sides:
 * the app is back on WelcomeFragment unauthenticated, and the server's user record has lost its
 * session_id.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.DialogInterface;

import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends AppTest {
    @Test
    public void signOutFromSettings() throws Exception {
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        click(R.id.deregisterButton);
        // Presses the positive button of the newest alert dialog, the confirmation opened by the
        // deregister click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(WelcomeFragment.class);
        assertFalse(app.getModel().isAuthenticated());
        assertFalse(serverUser(1).has("session_id"));
    }
}
