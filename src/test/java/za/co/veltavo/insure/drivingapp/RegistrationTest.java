/*
 * Registers a new user from the welcome screen through the form, then the terms, then the tabs. It
 * checks that the back stack holds one entry, so Back does not reopen the form. It also checks
 * that the server's user list has an entry with the trimmed address and the chosen username.
 */
package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonObject;
import com.talvario.drivewell.app.RegisterTermsFragment;
import com.talvario.drivewell.app.RegistrationFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {
    @Test
    public void registerNewDriver() throws Exception {
        launch();
        waitForScreen(WelcomeFragment.class);
        click(R.id.register);
        waitForScreen(RegistrationFragment.class);
        // Spaces typed into the address are dropped.
        type(R.id.registerEmailEditText, "zanele @example.com ");
        type(R.id.registerUsernameEditText, "zanele");
        click(R.id.register_button);
        waitForScreen(RegisterTermsFragment.class);
        click(R.id.agreeOnTermsCheckBox);
        click(R.id.termsContinueButton);
        waitFor("the account", () -> app.getModel().isAuthenticated());
        // The new driver lands on the tabs, and Back does not return to the form.
        waitForScreen(TabFragment.class);
        assertEquals(1, app.getSupportFragmentManager().getBackStackEntryCount());
        JsonObject u = null;
        // Keeps the last user whose profile email matches. Every entry must have a profile with an
        // email, or the lookup throws.
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("users")) {
            if ("zanele@example.com".equals(e.getAsJsonObject().getAsJsonObject("profile").get("email").getAsString())) u = e.getAsJsonObject();
        }
        assertNotNull(u);
        assertEquals("zanele", u.getAsJsonObject("profile").get("username").getAsString());
        assertTrue(app.getModel().isAuthenticated());
    }
}
