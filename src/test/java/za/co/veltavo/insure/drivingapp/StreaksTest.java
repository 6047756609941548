/*
 * Signs in, shows the streaks screen and waits until its RecyclerView has an adapter holding at
 * least one item; the adapter is null-checked because it may be attached after the screen appears.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.StreaksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreaksTest extends AppTest {
    @Test
    public void showStreaks() throws Exception {
        signIn();
        show("StreaksFragment");
        waitForScreen(StreaksFragment.class);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view(R.id.streaks_list);
        waitFor("the streaks", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }
}
