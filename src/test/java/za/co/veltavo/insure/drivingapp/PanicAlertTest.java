package za.co.veltavo.insure.drivingapp;

import android.content.Intent;

import com.talvario.drivewell.api.PanicButtonReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PanicAlertTest extends AppTest {
    private boolean alerted() {
        return alert("panic_button_alert") != null;
    }

    @Test
    public void panicActionAlertsTheServer() throws Exception {
        signIn();
        // The panic notification's action, as the system delivers it to the app's receiver. The
        // recording service takes a moment to start listening, so it is sent until it does.
        for (int i = 0; i < 40 && !alerted(); i++) {
            if (i % 10 == 0) {
                app.sendBroadcast(new Intent(PanicButtonReceiver.ACTION_START_PANIC).setClass(app, PanicButtonReceiver.class));
            }
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(250);
        }
        waitFor("the panic alert", this::alerted);
    }
}
