/*
 * Immutable value pairing a standby flag with an optional end time, with value equality and
 * conversion to and from a broadcast Intent.
 */
package com.talvario.drivewell.common;

import android.content.Intent;

import java.util.Date;

/**
 * Fleet schedule information
 */
public class FleetSchedule {
    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final FleetSchedule that = (FleetSchedule) o;
        if (this.inStandby != that.inStandby)
            return false;
        // Two null end times count as equal, so equals agrees with hashCode, which hashes a null
        // end time as 0.
        final boolean b;
        if (this.endTime == null)
            b = that.endTime == null;
        else
            b = this.endTime.equals(that.endTime);
        return b;
    }

    @Override
    public int hashCode() {
        // For standby true and a null end time the hash is 31 × 1 + 0 = 31.
        int result = this.inStandby ? 1 : 0;
        result = 31 * result + (this.endTime != null ? this.endTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[" + "inStandby=" + this.inStandby + ", endTime=" + this.endTime + ']';
    }

    public static Intent toIntent(FleetSchedule schedule) {
        Intent intent = new Intent("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        // A null schedule is sent as not in standby, with no end-time extra.
        if (schedule == null) {
            intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false);
        } else {
            intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", schedule.inStandby);
            if (schedule.endTime != null) {
                // The end time travels as epoch milliseconds from Date.getTime().
                intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", schedule.endTime.getTime());
            }
        }
        return intent;
    }

    public static FleetSchedule fromIntent(Intent intent) {
        final Date endTime;
        // The end time is read only when its extra is present, so passing toIntent(null) through
        // here gives FleetSchedule(false, null), not null.
        if (intent.hasExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS")) {
            endTime = new Date(intent.getLongExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", 0));
        } else {
            endTime = null;
        }
        return new FleetSchedule(intent.getBooleanExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false), endTime);
    }
}
