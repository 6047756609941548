/*
 * Launches the app without signing in and waits until the welcome screen is shown.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Test
    public void firstStartShowsWelcome() throws Exception {
        launch();
        waitForScreen(WelcomeFragment.class);
    }
}
