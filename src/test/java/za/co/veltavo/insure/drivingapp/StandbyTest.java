/*
 * Picks a two-hour standby in settings, checks the model stores 120 minutes and that an alarm is
 * set far enough ahead. It then fires that alarm by hand and feeds moving GPS fixes until a drive
 * is detected.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Spinner;

import com.talvario.drivewell.app.SettingsFragment;
import com.talvario.drivewell.service.TelematicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StandbyTest extends AppTest {
    @Test
    public void standbyEndsByItsAlarm() throws Exception {
        signIn();
        show("SettingsFragment");
        waitForScreen(SettingsFragment.class);
        Spinner standby = (Spinner) view(R.id.settingsSuspend);
        // Position 2 of the standby spinner is the 120-minute choice, as the assertion below pins
        // down; idling lets the selection listener run.
        standby.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(120, app.getModel().getServiceManager().getStandbyDurationMinutes());
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Using 110 minutes rather than 120 leaves slack for time spent between scheduling and
        // this check.
        waitFor("the alarm that ends standby", () -> alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 110 * 60 * 1000L);
        // Two hours later the alarm fires; ten minutes after that the user drives off.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        alarms.peekNextScheduledAlarm().operation.send();
        passTime(2);
        // Each step moves 0.0002 degrees of latitude south, with at most 30 fixes, stopping as
        // soon as a drive starts.
        for (int i = 0; i < 30 && !TelematicsManager.isInDrive(); i++) {
            gpsFix(-26.1 - i * 0.0002, 28.05);
            Thread.sleep(300); // the detector takes one fix at a time
            runStartedServices();
        }
        waitFor("the drive to start", TelematicsManager::isInDrive);
    }
}
