package za.co.veltavo.insure.drivingapp;

import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EmailLogBookTest extends AppTest {
    @Test
    public void emailBusinessTripsOfTaxYear() throws Exception {
        JsonObject user = serverUser(1);
        user.add("drive_labels", JsonParser.parseString("[{\"drive_id\":\"drive-1\",\"user_transportation_mode\":\"DRIVER\","
                + "\"business\":true,\"business_note\":\"Client visit\"}]"));
        user.addProperty("label_sequence", 1);
        signIn();
        show("EmailLogBookFragment");
        DialogFragment dialog = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("EmailLogBookFragment");
        View root = dialog.getDialog().findViewById(R.id.emailText3).getRootView();
        root.findViewById(R.id.emailText3).performClick();
        root.findViewById(R.id.tripEmailEmailTripsButton).performClick();
        ShadowLooper.idleMainLooper();
        waitFor("the log book mail", () -> {
            for (JsonElement e : outbox()) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("subject").getAsString().equals("business trip report") && m.get("text").getAsString().contains("Client visit")
                        && m.get("to").getAsString().equals("thandi@example.com")) return true;
            }
            return false;
        });
    }
}
