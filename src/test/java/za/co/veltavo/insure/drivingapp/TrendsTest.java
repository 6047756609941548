/*
 * Checks that the trends screen, opened after sign-in, fills its score history list.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.TrendsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrendsTest extends AppTest {
    @Test
    public void showTrends() throws Exception {
        signIn();
        show("TrendsFragment");
        waitForScreen(TrendsFragment.class);
        android.widget.ListView list = (android.widget.ListView) view(R.id.trends_list);
        // Passes once the adapter exists and holds at least one row; no particular count is
        // asserted.
        waitFor("the score history", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }
}
