package za.co.veltavo.insure.drivingapp;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.TagDevice;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StolenTagTest extends AppTest {
    @Test
    public void aStolenTagNearbyIsReportedWithTheLocation() throws Exception {
        server.data.getAsJsonObject("sdk_config").addProperty("cmt_svr_enabled", "true");
        TagDevice tag = tag(1, true, 1);
        tag.setStolen(true);
        bluetooth = true;
        signIn();
        // The phone passes the stolen car: it hears the tag's beacon and knows where it is.
        for (int i = 0; i < 300 && alert("stolen_vehicle_alert") == null; i++) {
            tag.advertise(-70);
            // The stolen-vehicle check compares the fix's time with the wall clock.
            gpsFix(-26.1952, 28.0341, System.currentTimeMillis());
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("no stolen-vehicle alert", alert("stolen_vehicle_alert"));
        assertTrue(alert("stolen_vehicle_alert"), alert("stolen_vehicle_alert").contains("c0:ff:ee:00:00:02") && alert("stolen_vehicle_alert").contains("-26.1952"));
    }
}
