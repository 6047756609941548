package za.co.veltavo.insure.drivingapp;

import android.Manifest;

import com.talvario.drivewell.app.RequestLocationPermissionFragment;
import com.talvario.drivewell.app.TabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest extends AppTest {
    @Test
    public void askForLocationUntilGranted() throws Exception {
        grantLocation = false;
        signIn();
        waitForScreen(RequestLocationPermissionFragment.class);
        // The user grants the permission in the system's settings and comes back.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        waitForScreen(TabFragment.class);
    }
}
