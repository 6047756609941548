/*
 * Each test signs in, destroys the running activity, then builds the main activity afresh from a
 * VIEW intent with a custom-scheme URI and checks the screen it opens. The controller and app
 * fields are replaced, so helpers called later act on the new activity.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.net.Uri;

import com.talvario.drivewell.app.TrendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends AppTest {
    @Test
    public void linkOpensTrends() throws Exception {
        signIn();
        // Destroying the first activity leaves only the one built from the link live.
        controller.pause().stop().destroy();
        // A drivingapp:// link opens the main activity, as the manifest's VIEW filter lets it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("drivingapp://open?page=trends"));
        link.setClass(app, DwApp.class);
        // Uses the link intent as the launch intent, so the activity reads the URI's host and page
        // parameter from getIntent.
        controller = Robolectric.buildActivity(DwApp.class, link).setup();
        app = controller.get();
        waitForScreen(TrendsFragment.class);
    }

    @Test
    public void inviteLinkMakesFriends() throws Exception {
        signIn();
        controller.pause().stop().destroy();
        // Lerato's invite link carries her email: opening it accepts her invite.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("drivingapp://accept_invite?email=lerato@example.com"));
        link.setClass(app, DwApp.class);
        controller = Robolectric.buildActivity(DwApp.class, link).setup();
        app = controller.get();
        waitForScreen(com.talvario.drivewell.app.VariableLeaderboardFragment.class);
        // The has check comes first because getAsJsonArray on a missing member returns null. The
        // \b3\b pattern matches 3 only as a whole number in the JSON text, so ids such as 13 or 30
        // don't count.
        waitFor("the friendship", () -> serverUser(1).has("friends")
                && serverUser(1).getAsJsonArray("friends").toString().matches(".*\\b3\\b.*"));
    }
}
