/*
 * Stops the server before starting the splash activity, then expects the splash to finish and show
 * the configuration-error toast.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest extends AppTest {
    @Test
    public void firstStartWithoutServerCloses() throws Exception {
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to close", splash::isFinishing);
        // The expected text is read from the splash activity's resources, so the check follows the
        // string resource rather than a literal.
        assertEquals(splash.getString(R.string.config_error_notification), ShadowToast.getTextOfLatestToast());
    }
}
