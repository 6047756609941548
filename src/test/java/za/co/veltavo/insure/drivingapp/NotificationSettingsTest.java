/*
 * Turns off the new-results notification switch in settings. It checks that the local device
 * setting changes at once and that the server's device record follows.
 */
package za.co.veltavo.insure.drivingapp;

import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.talvario.drivewell.app.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest extends AppTest {
    /**
     * Returns the first use_notifications_for_new_results flag found among user 1's devices. It
     * returns null when there is no devices object or no device has the flag yet, so the wait
     * keeps polling instead of failing.
     */
    private Boolean serverSetting() {
        JsonObject devices = serverUser(1).getAsJsonObject("devices");
        if (devices == null) return null;
        for (String id : devices.keySet()) {
            JsonObject d = devices.getAsJsonObject(id);
            if (d.has("use_notifications_for_new_results")) return d.get("use_notifications_for_new_results").getAsBoolean();
        }
        return null;
    }

    @Test
    public void turnOffNewResultNotifications() throws Exception {
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        CompoundButton results = (CompoundButton) view(R.id.settingsNotifyNewResults);
        assertTrue(results.isChecked());
        results.performClick();
        assertFalse(app.getModel().getDeviceSettingsManager().isNotifyOnNewResults());
        waitFor("the setting on the server", () -> Boolean.FALSE.equals(serverSetting()));
    }
}
