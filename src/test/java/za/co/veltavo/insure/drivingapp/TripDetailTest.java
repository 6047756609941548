package za.co.veltavo.insure.drivingapp;

import android.content.Intent;
import android.widget.ListView;

import com.talvario.drivewell.app.TripDetailActivity;
import com.talvario.drivewell.app.TripListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TripDetailTest extends AppTest {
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
    public void openTripDetail() throws Exception {
        ListView list = tripList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<TripDetailActivity> c =
                Robolectric.buildActivity(TripDetailActivity.class, next).setup();
        waitFor("the trip summary", () -> c.get().findViewById(R.id.driveStartTimeTextView) != null);
        c.pause().stop().destroy();
    }
}
