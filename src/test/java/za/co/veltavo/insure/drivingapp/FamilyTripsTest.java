/*
 * Opens the family members list and finds a member's row by username. It waits for that member's
 * score of 94, opens the profile and waits until it lists one trip. Clicking that trip must open
 * the map screen for family trips.
 */
package za.co.veltavo.insure.drivingapp;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.talvario.drivewell.app.FamilyMapTripFragment;
import com.talvario.drivewell.app.FamilyMemberProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FamilyTripsTest extends AppTest {
    @Test
    public void openAFamilyMembersTrip() throws Exception {
        RecyclerView members = familyMembers();
        // Measuring and laying out the RecyclerView creates its child rows, so they can be
        // scanned.
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1080, 2000);
        View lerato = null;
        // Scans every laid-out row, and the last row whose username matches wins. If none matches,
        // the row stays null and the next lookup throws.
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            if ("lerato".equals(((android.widget.TextView) row.findViewById(R.id.txt_member_username)).getText().toString())) lerato = row;
        }
        // Her score is out of 100, as her trips are scored.
        android.widget.TextView score = lerato.findViewById(R.id.txt_member_score);
        waitFor("her score", () -> "94".equals(score.getText().toString()));
        tap(lerato.findViewById(R.id.cnst_member_item_sliding_container));
        waitForScreen(FamilyMemberProfileFragment.class);
        Fragment profile = screen(FamilyMemberProfileFragment.class);
        waitFor("her trips", () -> {
            View v = profile.getView().findViewById(R.id.tripList);
            // The wait holds until the list exists, has an adapter and reports exactly one trip.
            return v != null && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == 1;
        });
        // The list goes through laidOut before child 0 is taken for the click.
        ListView trips = laidOut((ListView) profile.getView().findViewById(R.id.tripList));
        trips.performItemClick(trips.getChildAt(0), 0, 0);
        waitForScreen(FamilyMapTripFragment.class);
    }
}
