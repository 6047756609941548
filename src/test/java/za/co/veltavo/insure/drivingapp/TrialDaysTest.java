/*
 * Checks how the dashboard's trial banner rounds the time left when the profile's expiry is 36
 * hours ahead.
 */
package za.co.veltavo.insure.drivingapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialDaysTest extends AppTest {
    @Test
    public void partOfADayLeftCountsAsADay() throws Exception {
        // 36 hours left in the trial: the dashboard counts 2 days.
        String expiry = java.time.Instant.now().plus(java.time.Duration.ofHours(36)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        serverUser(1).getAsJsonObject("profile").addProperty("expiration_datetime", expiry);
        signIn();
        String expected = app.getString(R.string.dashDaysRemainingInTrialPlural, 2);
        // The banner view may not exist until the dashboard is built, so the null check guards the
        // later lookups.
        waitFor("the trial banner", () -> app.findViewById(R.id.dashTrialEndingTextView) != null
                && view(R.id.dashTrialEndingTextView).isShown() && expected.equals(text(R.id.dashTrialEndingTextView)));
    }
}
