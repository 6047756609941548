/*
 * Sends log-upload push messages to the push message service and waits until the fake server's
 * uploads list holds an entry for the log path. logsUploaded reads that list and is false while it
 * is absent.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogUploadTest extends AppTest {
    private boolean logsUploaded() {
        return server.data.has("uploads") && server.data.getAsJsonArray("uploads").toString().contains("/log/VTrack/log");
    }

    @Test
    public void serverAsksForDeviceLogs() throws Exception {
        signIn();
        // The server's settings (fetched at sign-in) name where logs go; then it asks for them.
        for (int i = 0; i < 20 && !logsUploaded(); i++) {
            if (i % 5 == 0) {
                app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, DwPushMessageIntentService.class)
                        .putExtra("collapse_key", "UPLOAD_DEVICE_LOGS"));
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            runStartedServices();
            Thread.sleep(300);
        }
        // Covers the case where the loop ran out of rounds with no upload recorded.
        waitFor("the device logs", this::logsUploaded);
    }
}
