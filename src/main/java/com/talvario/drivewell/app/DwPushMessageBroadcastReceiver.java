/*
 * Push receiver that supplies DwPushMessageIntentService, by full class name, as the service name
 * its base class asks for.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.model.push.PushMessageBroadcastReceiver;

public class DwPushMessageBroadcastReceiver extends PushMessageBroadcastReceiver {

    @Override
    public String getServiceName() {
        return DwPushMessageIntentService.class.getName();
    }
}
