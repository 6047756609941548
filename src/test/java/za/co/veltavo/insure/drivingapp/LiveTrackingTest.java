/*
 * Starts a manual drive and delivers a REQUEST_LOCATION push to the app's messaging service. It
 * then feeds GPS fixes until the server holds an alert mentioning live_tracking.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest extends AppTest {
    private boolean tracked() {
        return server.data.has("alerts") && server.data.getAsJsonArray("alerts").toString().contains("live_tracking");
    }

    @Test
    public void serverFollowsADriveOnRequest() throws Exception {
        signIn();
        startManualDrive();
        // The server asks where the car is (REQUEST_LOCATION push, every 10 s for a minute).
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, DwPushMessageIntentService.class)
                .putExtra("collapse_key", "REQUEST_LOCATION").putExtra("frequency", "10").putExtra("duration", "60"));
        // Each pass moves the fix 0.0005 degrees further south and runs the started services so a
        // location can be sent. Up to 30 passes of 200 ms give about six seconds before the final
        // wait.
        for (int i = 0; i < 30 && !tracked(); i++) {
            gpsFix(-26.1076 - i * 0.0005, 28.0567);
            runStartedServices();
            Thread.sleep(200);
        }
        waitFor("the live location", this::tracked);
    }
}
