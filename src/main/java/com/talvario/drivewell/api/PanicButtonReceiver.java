/*
 * Receives the two panic broadcasts and forwards each one within the process. It calls
 * CmtService.init with its tag and the intent, logs the action, then resends the same intent
 * through LocalBroadcastManager. Any other action is only logged as a warning.
 */
package com.talvario.drivewell.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.service.CLog;

public class PanicButtonReceiver extends BroadcastReceiver {
    static final String TAG = "PanicButtonReceiver";

    public static final String ACTION_START_PANIC = "com.talvario.action.ACTION_START_PANIC";
    public static final String ACTION_CANCEL_PANIC = "com.talvario.action.ACTION_CANCEL_PANIC";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_START_PANIC.equals(action) ||
                ACTION_CANCEL_PANIC.equals(action)) {
            CmtService.init(context, TAG, intent);
            CLog.i(TAG, "received action " + action);

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            // Local receivers get the unchanged intent, so they must register for these same
            // action strings.
            lbm.sendBroadcast(intent);
        } else {
            CLog.w(TAG, "received unknown action");
        }
    }
}
