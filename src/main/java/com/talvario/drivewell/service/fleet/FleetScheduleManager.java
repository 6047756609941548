package com.talvario.drivewell.service.fleet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.FleetSchedule;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.AutoStartReceiver;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Manages fleet recording schedules.
 */
public class FleetScheduleManager {
    private static final String TAG = "FleetScheduleManager";
    private static FleetScheduleManager sFleetScheduleManager;
    private final Context mContext;
    private final Configuration mConfig;
    private final AlarmManager mAlarmManager;
    private FleetSchedule mSchedule; // null if no schedule is stored or it could not be read
    private boolean initialized = false;

    private FleetScheduleManager(Context context) {
        // The application context is held so the singleton does not keep an Activity or Service
        // alive.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager == null)
            CLog.e(TAG, "Alarm manager does not exist");
        mConfig = AppConfiguration.getConfiguration(context);
    }

    /**
     * Lazily creates one process-wide instance; synchronized so that concurrent first calls build
     * only one. The context given on later calls is ignored.
     */
    public synchronized static FleetScheduleManager get(Context context) {
        if (sFleetScheduleManager == null) {
            sFleetScheduleManager = new FleetScheduleManager(context);
        }
        return sFleetScheduleManager;
    }

    /**
     * @return true if the current schedule puts this device on standby ("off duty").
     * Always returns true for non-fleet devices
     */
    public synchronized boolean isOffDuty() {
        if (!mConfig.isFleetUser()) {
            return true;
        }
        initialize();
        // With no readable schedule, a fleet device is treated as on duty.
        if (mSchedule == null) return false;
        return mSchedule.inStandby;
    }

    /**
     * @return the current schedule on this device, or null for non-fleet devices or if no schedule is available
     */
    public synchronized FleetSchedule getSchedule() {
        if (!mConfig.isFleetUser()) {
            return null;
        }
        initialize();
        return mSchedule;
    }

    /**
     * Compute the current schedule once.
     */
    private void initialize() {
        // Reads the stored JSON once; after that mSchedule changes only through updateSchedule, or
        // is re-read after deregisterDevice clears the flag.
        if (!initialized) {
            long time = Clock.now();
            mSchedule = getCurrentSchedule(time);
            initialized = true;
        }
    }

    /**
     * Set an alarm for the end of the current schedule period.
     */
    private void setAlarm() {
        PendingIntent operation = getPendingIntent();
        // Any pending alarm is cancelled first, so a missing or ended schedule leaves no alarm
        // set.
        mAlarmManager.cancel(operation);
        // Create alarm
        if (mSchedule == null || mSchedule.endTime == null)
            return;
        // 5000 ms past the period end, so the recomputation lands after the boundary. For example,
        // an end 60 s from now gives an offset of 65000 ms.
        long offset = mSchedule.endTime.getTime() - Clock.now() + 5000L;
        if (offset < 0) {
            CLog.w(TAG, "Cannot set alarm in the past " + offset);
            return;
        }
        // The wall-clock offset is moved onto the elapsed-realtime base that ELAPSED_REALTIME
        // alarms use.
        long alarmTime = SystemClock.elapsedRealtime() + offset;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTime, operation);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, FleetScheduleReceiver.class);
        intent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
        // The same action and request code each time, so cancel() matches the alarm set earlier;
        // FLAG_CANCEL_CURRENT replaces any existing intent.
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return operation;
    }

    /**
     * Compute the current schedule.
     */
    private FleetSchedule getCurrentSchedule(long time) {
        String json = Sp.get().getString("RECORDING_SCHEDULE_JSON", null);
        if (json == null)
            return null;

        try {
            Gson gson = CmtService.getGson();
            Type type = new TypeToken<RecordingSchedule>() {
            }.getType();
            RecordingSchedule schedule = gson.fromJson(json, type);
            Date currentTime = new Date(time);
            // The first period containing now gives standby until its end, and the first period
            // starting later gives recording until its start. Both tests are strict, so a time
            // equal to period.start matches neither. Past every period, the result is recording
            // with no end time, so no alarm is set. A missing standbyTime throws and returns null.
            for (RecordingSchedule.StandbyTime period : schedule.standbyTime) {
                if (currentTime.after(period.start) && currentTime.before(period.end)) {
                    // on standby, because inside an off duty period
                    return new FleetSchedule(true, period.end);
                } else if (currentTime.before(period.start)) {
                    // on recording, because in the on-duty period (following an off duty period or first period)
                    return new FleetSchedule(false, period.start);
                }
            }
            return new FleetSchedule(false, null);
        } catch (Exception e) {
            CLog.e(TAG, "getCurrentSchedule", e);
            return null;
        }
    }

    /**
     * Recomputes the schedule. If it has changed, resets the alarm, broadcasts the new
     * schedule and wakes the service when standby has ended.
     */
    synchronized void updateSchedule(Context context) {
        FleetSchedule old = mSchedule;
        mSchedule = getCurrentSchedule(Clock.now());
        // Alarm, broadcast and wakeup happen only when the schedule differs from the previous one;
        // null followed by null changes nothing.
        if ((old == null && mSchedule != null) || (old != null && !old.equals(mSchedule))) {
            setAlarm();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.sendBroadcast(FleetSchedule.toIntent(mSchedule));

            // A null schedule counts as on duty here, so it also sends the wakeup; non-fleet users
            // never get one.
            if (!isOffDuty()) {
                CLog.i(TAG, "waking Service because standby ended");
                Intent wakeup = new Intent(context, AutoStartReceiver.class);
                wakeup.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED");
                context.sendBroadcast(wakeup);
            }
        }
    }

    /**
     * Clears the schedule and cancels the alarm on device deregistration.
     */
    public synchronized void deregisterDevice() {
        // Clearing initialized makes the next getSchedule or isOffDuty call re-read the stored
        // JSON.
        mSchedule = null;
        initialized = false;
        mAlarmManager.cancel(getPendingIntent());
    }
}
