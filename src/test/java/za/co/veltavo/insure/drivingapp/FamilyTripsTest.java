package za.co.veltavo.insure.drivingapp;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.talvario.drivewell.app.FamilyManagementFragment;
import com.talvario.drivewell.app.FamilyMapTripFragment;
import com.talvario.drivewell.app.FamilyMemberProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FamilyTripsTest extends AppTest {
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openAFamilyMembersTrip() throws Exception {
        server.data.getAsJsonArray("usergroups").add(JsonParser.parseString("{\"id\":2,\"user_id\":1,\"group_id\":1,"
                + "\"membership_status\":\"MEMBER\",\"created_date\":\"2026-12-15T10:00:00Z\",\"last_modified_date\":\"2026-12-15T10:00:00Z\"}"));
        signIn();
        show("FamilyManagementFragment");
        waitForScreen(FamilyManagementFragment.class);
        RecyclerView members = (RecyclerView) view(R.id.vgv_family_members);
        waitFor("the two members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1080, 2000);
        View lerato = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            if ("lerato".equals(((android.widget.TextView) row.findViewById(R.id.txt_member_username)).getText().toString())) lerato = row;
        }
        tap(lerato.findViewById(R.id.cnst_member_item_sliding_container));
        waitForScreen(FamilyMemberProfileFragment.class);
        Fragment profile = screen(FamilyMemberProfileFragment.class);
        waitFor("her trips", () -> {
            View v = profile.getView().findViewById(R.id.tripList);
            return v != null && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == 1;
        });
        ListView trips = laidOut((ListView) profile.getView().findViewById(R.id.tripList));
        trips.performItemClick(trips.getChildAt(0), 0, 0);
        waitForScreen(FamilyMapTripFragment.class);
    }
}
