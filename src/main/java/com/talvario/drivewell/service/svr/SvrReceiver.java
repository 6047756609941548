/*
 * Receives the location and timeout broadcasts that SvrTagHandler registers for an alert,
 * initialises CmtService, and passes the intent to the shared handler's endAlert.
 */
package com.talvario.drivewell.service.svr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;

public class SvrReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context appContext, Intent intent) {
        CmtService.init(appContext, "SvrReceiver", intent);
        SvrTagHandler helper = SvrTagHandler.getInstance(appContext);
        helper.endAlert(intent);
    }
}
