/*
 * Fetches the drive recording schedule from the app server and mirrors it into shared preferences
 * under RECORDING_SCHEDULE_JSON, removing that entry when the server returns no standby times. No
 * request body is sent: both the request and its type are null, while the response is parsed as a
 * RecordingSchedule.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.RecordingSchedule;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

public class RecordingScheduleTask extends AppServerTask<Void, RecordingSchedule> {
    public RecordingScheduleTask(Context context) {
        super(context, null,
                null, new TypeToken<RecordingSchedule>() {}.getType());
    }

    @Override
    public NetworkResultStatus handleResult(RecordingSchedule result) {
        return applySchedule(result);
    }

    public NetworkResultStatus applySchedule(RecordingSchedule schedule) {
        SharedPreferences prefs = Sp.get();
        // A null schedule, a null standbyTime list and an empty list all count as no schedule; the
        // entry is removed only if present, so repeated empty responses write nothing.
        if (schedule == null || schedule.standbyTime == null || schedule.standbyTime.size() == 0) {
            if (prefs.contains("RECORDING_SCHEDULE_JSON")) {
                CLog.i(getTag(), "clearing existing schedule");
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove("RECORDING_SCHEDULE_JSON");
                edit.apply();
            }
        } else {
            // Stores the raw response body text rather than re-serializing the parsed object, and
            // writes only when it differs from the stored text, so an identical schedule causes no
            // write and no log.
            String scheduleString = mResponseBody;
            String previousString = prefs.getString("RECORDING_SCHEDULE_JSON", null);
            if (previousString == null || !previousString.equals(scheduleString)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("RECORDING_SCHEDULE_JSON", scheduleString);
                edit.apply();
                CLog.i(getTag(), "updated recording schedule");
            }
        }

        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public void handleNetworkError(int responseCode) {
        CLog.w(getTag(), "failed, code=" + responseCode);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_drive_recording_schedule";
    }

    @Override
    public String getTag() {
        return "AppServerRecordingScheduleTask";
    }
}
