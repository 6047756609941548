/*
 * Push service that builds its notifications through DwNotificationHelper and resolves a message's
 * deep link to a target view name.
 */
package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.push.PushMessageIntentService;

public class DwPushMessageIntentService extends PushMessageIntentService{
    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    @Override
    public String getTargetView(String deepLink) {
        DeepLinkHandler dlh = new DeepLinkHandler(getApplication());
        // A link that already names a target view is returned as-is, and a known key is mapped to
        // its tag. Null or unknown links give null.
        if (deepLink == null) {
            return null;
        } else {
            if (dlh.isTargetView(deepLink)) {
                return deepLink;
            } else if (dlh.containsKey(deepLink)) {
                return dlh.getTag(deepLink);
            }
        }
        return null;
    }

}
