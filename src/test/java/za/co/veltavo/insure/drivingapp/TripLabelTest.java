/*
 * Checks that tapping a trip's label icon and picking a transport mode from the grid dialog sends
 * a drive label to the server.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TripLabelTest extends AppTest {
    @Test
    public void labelTripAsPassenger() throws Exception {
        ListView list = laidOut(tripList());
        list.getChildAt(0).findViewById(R.id.driveLabelImageView).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.trans_mode_grid);
        // Grid position 1 is picked with no view; the wait below expects it to stand for the
        // passenger mode.
        grid.performItemClick(null, 1, 1);
        waitFor("the label on the server", () -> {
            // Any label in the user's drive_labels with mode PASSENGER passes, not only one for
            // this trip.
            for (JsonElement e : serverUser(1).getAsJsonArray("drive_labels")) {
                if ("PASSENGER".equals(e.getAsJsonObject().get("user_transportation_mode").getAsString())) return true;
            }
            return false;
        });
    }
}
