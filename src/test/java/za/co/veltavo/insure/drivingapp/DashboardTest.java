/*
 * Signs in and checks the dashboard's score, its maximum, the latest trip's local start time and
 * the text offered by the share menu.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTest {
    @Test
    public void dashboardShowsScoreAndLatestTrip() throws Exception {
        signIn();
        // The trips' mean of 83 out of 100 on the dashboard's scale of 850.
        waitFor("the score", () -> app.findViewById(R.id.speedoScoreTextView) != null
                && "706".equals(text(R.id.speedoScoreTextView)));
        assertEquals("850", text(R.id.speedoMaxScore));
        // The latest trip started at 08:05 UTC, 10:05 in the trip's time zone (+02:00).
        waitFor("the latest trip", () -> app.findViewById(R.id.driveStartTimeTextView) != null
                && text(R.id.driveStartTimeTextView).contains("10:05"));
        Shadows.shadowOf(app).clickMenuItem(R.id.menu_share);
        // The share item starts a chooser; the actual share intent is wrapped in its EXTRA_INTENT,
        // and its text must be the message and the link joined by a newline.
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Look at my driving score\nhttps://localhost/app", shared);
    }
}
