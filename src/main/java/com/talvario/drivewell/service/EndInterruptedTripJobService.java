/*
 * Ends a drive that was left open when it has not been resumed within a delay. schedule queues a
 * one-shot job whose tag carries the drive id; cancel removes it. When the job runs, onStartJob
 * recovers the id from the tag and stops unless that drive is still the newest interrupted drive
 * and is not currently being driven. Otherwise it pushes an interrupted-stop tuple into the filter
 * engine, closes the engine's file, queues that file for upload under the drive id, and stamps
 * end_ts on open pending rows.
 */
package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.service.ticks.TickUploader;
import com.talvario.drivewell.service.tuple.StartStopTuple;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.reflect.TypeToken;

public class EndInterruptedTripJobService extends JobService {

    private static final String TAG = "EndInterruptedTripJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        CmtService.init(this, TAG);
        try {
            // Tags have the form TAG + "-" + driveId, so "EndInterruptedTripJobService-abc" yields
            // "abc".
            String driveId = params.getTag().replace(TAG + "-", "");
            if (driveId == null || driveId.isEmpty()) {
                CLog.e(TAG, "onStartJob driveId=" + driveId);
                return false;
            }
            RecordingDrive recordingDrive = DriveDb.get(this).getInterruptedDrive();
            // If another drive is now the newest interrupted one, this job's drive is no longer
            // open and visible, so nothing is done.
            if (recordingDrive == null || !recordingDrive.driveId.equals(driveId)) {
                CLog.i(TAG, "onStartJob driveId=" + driveId + " no longer marked as interrupted");
                return false;
            }

            TripSummary pendingDrive = DriveDb.get(this).getRecordingDriveSummary();
            // The drive counts as resumed only when it is still the recording drive in the
            // database and TelematicsManager also reports an active drive.
            if (pendingDrive != null && pendingDrive.driveId.equals(driveId) && TelematicsManager.isInDrive()) {
                CLog.i(TAG, "onStartJob driveId=" + driveId + " was resumed");
                return false;
            }

            CLog.i(TAG, "onStartJob driveId=" + driveId + " was not resumed, so ending now");

            // The stop tuple is pushed before closeFile so that it is written into the file queued
            // for upload.
            FilterEngineHolder.get(this).pushJSON("start_stop", CmtService.getGson().toJson(StartStopTuple.getInterruptedStop(driveId), new TypeToken<StartStopTuple>() {}.getType()));

            String filename = FilterEngineHolder.get(this).closeFile();
            CLog.i(TAG, "closeFile " + filename);
            TickUploader.get(this).addDataset(filename, driveId, null);

            ContentValues values = new ContentValues();
            long now = Clock.now();
            values.put("end_ts", now);
            // Closes every open pending row, not only this drive's row.
            DriveDb.get(this).getDb().update(DriveDb.PENDING_TABLE_NAME, values, "end_ts = 0", null);

        } catch(Exception e) {
            // let's be extra careful before we crash
            CLog.e(TAG, "onStartJob", e);
        }

        // Returns false in every path, telling the dispatcher that no work is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w(TAG, "onStopJob");
        // returning true so JobScheduler will reschedule.
        // (nothing is actively running, so the actual result of this statement is moot)
        return true;
    }

    /**
     * Schedules this service after delaySeconds
     */
    public synchronized static void schedule(Context context, String driveId, int delaySeconds) {
        CLog.i(TAG, "schedule " + driveId + " delay=" + delaySeconds);
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);

        // The same tag format is parsed in onStartJob and used by cancel, so all three must stay
        // in step.
        String tag = TAG + "-" + driveId;
        com.firebase.jobdispatcher.Job job = dispatcher.newJobBuilder()
                .setService(EndInterruptedTripJobService.class)
                        // uniquely identifies the job
                .setTag(tag)
                .setRecurring(false)
                .setLifetime(1)
                        // start between delaySeconds-5 and delaySeconds+5
                .setTrigger(Trigger.executionWindow(delaySeconds-5, delaySeconds+5))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        // clear the last one,
        dispatcher.cancel(tag);
        // then schedule it
        dispatcher.mustSchedule(job);
    }

    /**
     * Cancel a job
     */
    public synchronized static void cancel(Context context, String driveId) {
        CLog.i(TAG, "cancel " + driveId);
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.cancel(TAG + "-" + driveId);
    }

}
