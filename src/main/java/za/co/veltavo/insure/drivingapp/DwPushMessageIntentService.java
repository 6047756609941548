/*
 * Push message service that uses this app's AppNotificationHelper in place of the base class's
 * helper.
 */
package za.co.veltavo.insure.drivingapp;

import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;

public class DwPushMessageIntentService extends com.talvario.drivewell.app.DwPushMessageIntentService {
    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new AppNotificationHelper(context);
    }
}
