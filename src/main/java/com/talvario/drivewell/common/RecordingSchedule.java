package com.talvario.drivewell.common;

import java.util.Date;
import java.util.List;

/**
 * A fleet driver's off-duty periods, as get_drive_recording_schedule returns them. Recording is
 * suspended inside each period.
 */
public class RecordingSchedule {
    /**
     * Off-duty scheduling is off until the server or the user turns it on.
     */
    public static final boolean RECORDING_SCHEDULE_ACTIVE_DEFAULT = false;

    public List<StandbyTime> standbyTime;

    public static class StandbyTime {
        public Date start;
        public Date end;
    }
}
