package za.co.veltavo.insure.drivingapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTest {
    @Test
    public void dashboardShowsScoreAndLatestTrip() throws Exception {
        signIn();
        waitFor("the score", () -> app.findViewById(R.id.speedoScoreTextView) != null
                && "83".equals(text(R.id.speedoScoreTextView)));
        waitFor("the latest trip", () -> app.findViewById(R.id.driveStartTimeTextView) != null
                && text(R.id.driveStartTimeTextView).length() > 0);
    }
}
