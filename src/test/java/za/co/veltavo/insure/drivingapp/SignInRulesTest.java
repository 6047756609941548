package za.co.veltavo.insure.drivingapp;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest extends AppTest {
    @Test
    public void idLengthUnknownIdAndWrongPin() throws Exception {
        launch();
        waitForScreen(WelcomeFragment.class);
        click(R.id.login);
        waitForScreen(LoginRequestPinFragment.class);
        // An SA ID number has exactly 13 digits.
        type(R.id.loginIdNumberEditText, "800101500908");
        assertFalse(view(R.id.loginRequestPinLayout).isEnabled());
        // A passport number needs at least 5 characters.
        click(R.id.loginEnterPassportTextView);
        type(R.id.loginIdNumberEditText, "A123");
        assertFalse(view(R.id.loginRequestPinLayout).isEnabled());
        type(R.id.loginIdNumberEditText, "A1234");
        assertTrue(view(R.id.loginRequestPinLayout).isEnabled());
        click(R.id.loginEnterPassportTextView);
        // A number the server does not know is not registered.
        type(R.id.loginIdNumberEditText, "7001015009081");
        click(R.id.loginRequestPinLayout);
        waitFor("the not-registered message", () -> view(R.id.errorSummaryTextView).isShown()
                && text(R.id.errorSummaryTextView).equals(app.getString(R.string.appserver_error_code_3)));
        // The keyboard's Done sends the number as the button does.
        assertTrue(view(R.id.loginIdNumberEditText).performClick());
        assertFalse(view(R.id.errorSummaryTextView).isShown());
        ((TextView) view(R.id.loginIdNumberEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the not-registered message again", () -> view(R.id.errorSummaryTextView).isShown());
        // A wrong PIN is refused and the PIN screen stays.
        type(R.id.loginIdNumberEditText, "8001015009087");
        click(R.id.loginRequestPinLayout);
        waitForScreen(LoginAuthPinFragment.class);
        String pin = pinSentTo("thandi@example.com");
        type(R.id.loginPinEditText, pin.equals("0000") ? "1111" : "0000");
        click(R.id.loginAuthPinLayout);
        waitFor("the wrong-PIN message", () -> view(R.id.errorSummaryTextView).isShown()
                && text(R.id.errorSummaryTextView).equals(app.getString(R.string.appserver_error_code_5)));
        assertFalse(app.getModel().isAuthenticated());
        // The keyboard's Done sends the PIN as the button does.
        type(R.id.loginPinEditText, pin);
        ((TextView) view(R.id.loginPinEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the signed-in user", () -> app.getModel().isAuthenticated());
    }
}
