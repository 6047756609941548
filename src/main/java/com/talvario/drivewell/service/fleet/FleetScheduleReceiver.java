/*
 * Handles the schedule-period alarm broadcast. It initializes CmtService with the intent, then has
 * the shared FleetScheduleManager recompute the schedule, which rearms the alarm and broadcasts
 * only when the schedule changed.
 */
package com.talvario.drivewell.service.fleet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;

/**
 * Receives the alarm broadcast sent when a recording schedule period ends.
 */

public class FleetScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CmtService.init(context, "FleetScheduleReceiver", intent);
        intent.getAction();

        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);
        fleetScheduleManager.updateSchedule(context);
    }
}
