/*
 * Notification helper whose main activity class is this app's DwApp; DwApp and
 * DwPushMessageIntentService both construct it.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.Activity;
import android.content.Context;

import com.talvario.drivewell.app.DwNotificationHelper;

public final class AppNotificationHelper extends DwNotificationHelper {
    public AppNotificationHelper(Context context) {
        super(context);
    }

    @Override
    public final Class<? extends Activity> getMainActivityClass() {
        return DwApp.class;
    }
}
