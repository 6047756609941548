/*
 * Walks the full sign-in from the welcome screen: an ID number requests a PIN, and the PIN issued
 * for the user's e-mail is typed back. Success means the tab screen appears, the model is
 * authenticated and the device's push token reaches the server.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    @Test
    public void signInWithIdNumberAndPin() throws Exception {
        launch();
        waitForScreen(WelcomeFragment.class);
        click(R.id.login);
        waitForScreen(LoginRequestPinFragment.class);
        type(R.id.loginIdNumberEditText, "8001015009087");
        click(R.id.loginRequestPinLayout);
        waitForScreen(LoginAuthPinFragment.class);
        // The PIN is read back rather than fixed, so whatever value was issued is the one typed.
        String pin = pinSentTo("thandi@example.com");
        assertNotNull(pin);
        type(R.id.loginPinEditText, pin);
        click(R.id.loginAuthPinLayout);
        waitForScreen(TabFragment.class);
        assertTrue(app.getModel().isAuthenticated());
        // The device's push token goes to the server.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // Searches the server user's JSON text for the exact quoted push_token pair.
        waitFor("the push token", () -> serverUser(1).toString().contains("\"push_token\":\"" + token + "\""));
    }
}
