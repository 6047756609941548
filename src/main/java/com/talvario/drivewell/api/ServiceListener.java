/*
 * Callback contract through which a listener hears of service state changes and fleet schedule
 * changes.
 */
package com.talvario.drivewell.api;

import com.talvario.drivewell.common.FleetSchedule;

public interface ServiceListener {
    void onStateChanged(ServiceState state);
    void onFleetScheduleChanged(FleetSchedule schedule);
}
