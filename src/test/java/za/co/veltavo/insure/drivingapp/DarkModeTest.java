/*
 * Checks that a user registered with a programme token whose only LIVE period has ended lands on
 * the dark screen after sign-in. The token and the treatment schedule are both written to the fake
 * server before signIn, so they are in place when the app reads them.
 */
package za.co.veltavo.insure.drivingapp;

import com.google.gson.JsonObject;
import com.talvario.drivewell.darkmode.DarkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DarkModeTest extends AppTest {
    @Test
    public void endedProgramGoesDark() throws Exception {
        // Thandi registered with a programme's token whose live period ended in January.
        serverUser(1).getAsJsonObject("profile").addProperty("reg_token", "PILOT2026");
        JsonObject schedule = new JsonObject();
        // The schedule is a JSON document stored as a string under "text", not a nested object,
        // and its key must equal the reg_token set above.
        schedule.addProperty("text", "{\"treatments\":[{\"key\":\"PILOT2026\",\"description\":\"pilot\","
                + "\"schedule\":[{\"mode\":\"LIVE\",\"end_datetime\":\"2026-01-31T00:00:00Z\"}]}]}");
        server.data.getAsJsonObject("marketing_materials").getAsJsonObject("materials").add("TREATMENT_SCHEDULE_JSON_STRING", schedule);
        signIn();
        waitForScreen(DarkFragment.class);
    }
}
