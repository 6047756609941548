/*
 * Checks that after sign-in the activity can be destroyed and launched again, and that the new
 * launch reaches TabFragment without signing in a second time.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.TabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelaunchTest extends AppTest {
    @Test
    public void signedInUserStartsOnTheTabs() throws Exception {
        signIn();
        controller.pause().stop().destroy();
        launch();
        waitForScreen(TabFragment.class);
    }
}
