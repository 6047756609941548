/*
 * Signs in with location not granted, so the permission screen appears. Continue must request fine
 * location, and a denial must show the settings explanation with the app name filled in. Granting
 * both location permissions, then pausing and resuming, must move on to the tabs.
 */
package za.co.veltavo.insure.drivingapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.talvario.drivewell.app.RequestLocationPermissionFragment;
import com.talvario.drivewell.app.TabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest extends AppTest {
    @Test
    public void askForLocationUntilGranted() throws Exception {
        // Set before signIn so that this sign-in runs without the location grant.
        grantLocation = false;
        signIn();
        waitForScreen(RequestLocationPermissionFragment.class);
        // Continue asks for the location; a refusal offers the app's settings page.
        click(R.id.gps_permission_continue);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(app).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The denial is delivered to the activity by hand, with one denied result for each of the
        // two entries.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(String.format(app.getString(R.string.gps_permission_you_denied_description), app.getString(R.string.app_name)),
                message.getText().toString());
        // The user grants the permission in the system's settings and comes back.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returning from settings is simulated by a pause and resume, after which the app is
        // expected to notice the granted permission.
        controller.pause().resume();
        waitForScreen(TabFragment.class);
    }
}
