package za.co.veltavo.insure.drivingapp;

import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.talvario.drivewell.app.TripListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TripLabelTest extends AppTest {
    private ListView tripList() throws Exception {
        signIn();
        show(TripListFragment.TAG);
        waitForScreen(TripListFragment.class);
        ListView list = (ListView) view(R.id.tripList);
        waitFor("three trips", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }
    @Test
    public void labelTripAsPassenger() throws Exception {
        ListView list = tripList();
        list.getChildAt(0).findViewById(R.id.driveLabelImageView).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.trans_mode_grid);
        grid.performItemClick(null, 1, 1);
        waitFor("the label on the server", () -> {
            for (JsonElement e : serverUser(1).getAsJsonArray("drive_labels")) {
                if ("PASSENGER".equals(e.getAsJsonObject().get("user_transportation_mode").getAsString())) return true;
            }
            return false;
        });
    }
}
