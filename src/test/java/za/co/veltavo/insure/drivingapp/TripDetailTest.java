package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.widget.ListView;

import com.talvario.drivewell.app.TripDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TripDetailTest extends AppTest {
    @Test
    public void openTripDetail() throws Exception {
        ListView list = laidOut(tripList());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<TripDetailActivity> c =
                Robolectric.buildActivity(TripDetailActivity.class, next).setup();
        waitFor("the trip summary", () -> c.get().findViewById(R.id.driveStartTimeTextView) != null);
        c.pause().stop().destroy();
    }
}
