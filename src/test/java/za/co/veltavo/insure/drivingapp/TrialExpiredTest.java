package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonElement;
import com.talvario.drivewell.app.ContactUsByEmailFragment;
import com.talvario.drivewell.app.TrialExpiredFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TrialExpiredTest extends AppTest {
    @Test
    public void expiredTrialOffersContact() throws Exception {
        // The expiry goes into the profile before sign-in, so the app reads it on its first load.
        serverUser(1).getAsJsonObject("profile").addProperty("expiration_datetime", "2026-12-01T00:00:00Z");
        signIn();
        waitForScreen(TrialExpiredFragment.class);
        click(R.id.emailUsButton);
        waitForScreen(ContactUsByEmailFragment.class);
        type(R.id.contactUsEmailEditText, "Please extend my trial.");
        Shadows.shadowOf(app).clickMenuItem(R.id.menu_send_message);
        // The check uses startsWith rather than equals, so the sent text may carry more after the
        // typed message.
        waitFor("the support mail", () -> {
            for (JsonElement e : outbox()) {
                if (e.getAsJsonObject().get("text").getAsString().startsWith("Please extend my trial.")) return true;
            }
            return false;
        });
    }
}
