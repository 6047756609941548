/*
 * Walks email PIN sign-in from the terms screen. It launches at the welcome screen, shows the
 * terms, picks login from the menu, submits an email, then submits the PIN issued for that email.
 * It then expects an authenticated model, the tab screen, a single back-stack entry and the stored
 * email.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.LoginAuthPinFragment;
import com.talvario.drivewell.app.LoginRequestPinFragment;
import com.talvario.drivewell.app.RegisterTermsFragment;
import com.talvario.drivewell.app.TabFragment;
import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest extends AppTest {
    @Test
    public void signInWithEmailFromTerms() throws Exception {
        launch();
        waitForScreen(WelcomeFragment.class);
        show(RegisterTermsFragment.TAG);
        waitForScreen(RegisterTermsFragment.class);
        Shadows.shadowOf(app).clickMenuItem(R.id.menu_login);
        waitForScreen(LoginRequestPinFragment.class);
        type(R.id.loginEmailEditText, "sipho@example.com");
        click(R.id.standardButtonLayout);
        waitForScreen(LoginAuthPinFragment.class);
        // The PIN is looked up for the same address typed above, so the two must match.
        type(R.id.loginPinEditText, pinSentTo("sipho@example.com"));
        click(R.id.standardButtonLayout);
        waitFor("the account", () -> app.getModel().isAuthenticated());
        waitForScreen(TabFragment.class);
        // After reaching the tabs, exactly one back-stack entry remains, so the sign-in screens
        // must not pile up.
        assertEquals(1, app.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("sipho@example.com", app.getModel().getAccountManager().getUserEmail());
    }
}
