/*
 * Signs in, opens the More menu and checks that it has six entries for this user. It then taps the
 * fourth entry and expects the settings screen.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.ListView;

import com.talvario.drivewell.app.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest extends AppTest {
    @Test
    public void menuOfAVitalityDriveCustomer() throws Exception {
        signIn();
        show("MoreFragment");
        waitForScreen(MoreMenuFragment.class);
        ListView items = (ListView) view(R.id.more_list);
        waitFor("the menu", () -> items.getAdapter() != null);
        // Vitality Drive, find my vehicles, log book, settings, help and emergency services.
        assertEquals(6, items.getAdapter().getCount());
        // Children exist only after layout; index 3 is expected to be the settings entry.
        laidOut(items);
        items.getChildAt(3).performClick();
        waitForScreen(SettingsFragment.class);
    }
}
