/*
 * Signs in, opens the personal insights screen and waits until its list adapter holds at least one
 * insight chart.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.PersonalInsightsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalInsightsTest extends AppTest {
    @Test
    public void showPersonalInsights() throws Exception {
        signIn();
        show("PersonalInsightsFragment");
        waitForScreen(PersonalInsightsFragment.class);
        android.widget.ListView list = (android.widget.ListView) view(R.id.personal_insights_list);
        // Only a non-empty list is required, not a particular count.
        waitFor("the insight charts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }
}
