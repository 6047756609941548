/*
 * Checks that the vehicle tracking screen says how long ago a tag was last located. The test moves
 * the first tag's location epoch on the server data back by 65 minutes. It then signs in and asks
 * the app to show the tracking screen. Robolectric only records the started intent, so the test
 * builds that activity itself from the intent.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.widget.ListView;

import com.talvario.drivewell.app.TrackMyVehiclesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackVehiclesTest extends AppTest {
    @Test
    public void findMyVehicle() throws Exception {
        // The tag was last seen 65 minutes ago (epoch milliseconds).
        server.data.getAsJsonArray("tags").get(0).getAsJsonObject().getAsJsonObject("location")
                .addProperty("epoch", System.currentTimeMillis() - 65 * 60 * 1000L);
        signIn();
        show("TrackMyVehiclesActivity");
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(TrackMyVehiclesActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<TrackMyVehiclesActivity> c = Robolectric.buildActivity(TrackMyVehiclesActivity.class, next).setup();
        ListView list = (ListView) c.get().findViewById(R.id.trackMyVehiclesListView);
        // The adapter is filled asynchronously, so the test polls until it holds exactly the one
        // located tag.
        waitFor("the located vehicle", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("65 minutes ago", ((android.widget.TextView) laidOut(list).getChildAt(0).findViewById(R.id.lastUpdateTextView)).getText().toString());
        // Tears the hand-built activity down through its lifecycle, since no other code owns it.
        c.pause().stop().destroy();
    }
}
