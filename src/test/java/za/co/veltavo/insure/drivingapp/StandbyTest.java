package za.co.veltavo.insure.drivingapp;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Spinner;

import com.talvario.drivewell.app.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StandbyTest extends AppTest {
    @Test
    public void pauseRecordingForAnHour() throws Exception {
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        Spinner standby = (Spinner) view(R.id.settingsSuspend);
        standby.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(60, app.getModel().getServiceManager().getStandbyDurationMinutes());
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor("the alarm that ends standby", () -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 50 * 60 * 1000L);
    }
}
