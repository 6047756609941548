/*
 * Checks that with Wi-Fi-only upload switched on, a finished drive is held back on mobile data and
 * goes up once the phone is on Wi-Fi. The test grants the network permissions and gives Wi-Fi
 * scans an empty list. It signs in, flips the setting, and fakes mobile data. It then runs a
 * manual drive with a GPS fix and two tick files, and ends the drive. The test lets time pass and
 * asserts no upload. Last, it switches to Wi-Fi and polls until the trip is uploaded.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;

import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.datamodel.MockTripManager;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WifiOnlyUploadTest extends AppTest {
    @Test
    public void tripWaitsForWifi() throws Exception {
        // Android grants these at install; Robolectric grants nothing by itself.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE);
        // A phone's Wi-Fi scan finds no access points here (Robolectric answers null).
        Shadows.shadowOf((android.net.wifi.WifiManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setScanResults(new java.util.ArrayList<>());
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        ((CompoundButton) view(R.id.settingsWifiOnly)).performClick();
        // Asserting right after the click proves the setting took effect before any drive begins.
        assertTrue(app.getModel().getConfiguration().isUploadOnWifiOnly());
        // The phone is on mobile data.
        network(ConnectivityManager.TYPE_MOBILE);
        MockTripManager trips = startManualDrive();
        gpsFix(-26.1076, 28.0567);
        // The two files in the fil directory are named by epoch milliseconds: one a minute old,
        // one of the current moment.
        java.io.File fil = app.getDir("fil", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now - 60000)).toPath(), "ticks of the drive".getBytes());
        java.nio.file.Files.write(new java.io.File(fil, Long.toString(now)).toPath(), "ticks being written".getBytes());
        trips.stopDriveManually();
        // The upload check is only meaningful once the drive has ended.
        waitFor("the drive to end", () -> !TelematicsManager.isInDrive());
        // passTime(10) lets time go by on mobile data; with Wi-Fi-only set, the trip must still be
        // waiting.
        passTime(10);
        assertFalse(tripUploaded());
        // On Wi-Fi the trip goes up.
        network(ConnectivityManager.TYPE_WIFI);
        // Polls up to 40 passTime(1) steps and stops as soon as the upload is seen.
        for (int i = 0; i < 40 && !tripUploaded(); i++) passTime(1);
        assertTrue(tripUploaded());
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one on the
     * shadowed manager.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
