/*
 * Forwards each received broadcast to a service in this app, named by the subclass, holding a wake
 * lock until that service starts.
 */
package com.talvario.drivewell.model.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

abstract public class PushMessageBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), getServiceName());
        // Setting the component re-addresses the same intent, extras included, to that service.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

    public abstract String getServiceName();
}
