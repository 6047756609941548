package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.TagDevice;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StolenTagTest extends AppTest {
    private String stolenAlert() {
        if (!server.data.has("alerts")) return null;
        for (JsonElement e : server.data.getAsJsonArray("alerts")) {
            if (e.getAsJsonObject().get("call").getAsString().equals("stolen_vehicle_alert")) return e.toString();
        }
        return null;
    }

    @Test
    public void aStolenTagNearbyIsReportedWithTheLocation() throws Exception {
        server.data.getAsJsonObject("sdk_config").addProperty("cmt_svr_enabled", "true");
        TagDevice tag = new TagDevice("C0:FF:EE:00:00:02",
                server.data.getAsJsonArray("tags").get(1).getAsJsonObject().get("device_key").getAsString(), true, 7, 1);
        tag.setStolen(true);
        bluetooth = true;
        signIn();
        // The phone passes the stolen car: it hears the tag's beacon and knows where it is.
        for (int i = 0; i < 300 && stolenAlert() == null; i++) {
            tag.advertise(-70);
            // The stolen-vehicle check compares the fix's time with the wall clock.
            gpsFix(-26.1952, 28.0341, System.currentTimeMillis());
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("no stolen-vehicle alert", stolenAlert());
        assertTrue(stolenAlert(), stolenAlert().contains("c0:ff:ee:00:00:02") && stolenAlert().contains("-26.1952"));
    }
}
