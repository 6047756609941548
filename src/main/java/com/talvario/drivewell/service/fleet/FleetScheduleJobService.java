/*
 * Fetches the fleet recording schedule in the background whenever the Firebase job dispatcher runs
 * this job. onStartJob checks that the configuration is authenticated, then starts
 * ScheduleFetchTask, which calls RecordingScheduleTask off the main thread and, on success, asks
 * the shared FleetScheduleManager to recompute the schedule. onPostExecute reports completion
 * through jobFinished, passing a flag that tells the dispatcher whether to retry. The static
 * schedule and fetch methods register a recurring job and a one-shot immediate job under two
 * different tags, and cancel removes both.
 */
package com.talvario.drivewell.service.fleet;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.appserver.RecordingScheduleTask;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.RetryStrategy;

public class FleetScheduleJobService extends JobService {
    private static final String TAG = "FleetScheduleJobService";

    /**
     * Returning false when not authenticated tells the dispatcher that no work is pending, so no
     * jobFinished call is expected. Returning true keeps the job open until ScheduleFetchTask
     * calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters job) {
        CmtService.init(FleetScheduleJobService.this, TAG);
        final Configuration config = AppConfiguration.getConfiguration(this);
        if (!config.isAuthenticated()) {
            CLog.w(TAG, "onStartJob NOAUTH");
            return false;
        }

        new ScheduleFetchTask(this, job).execute();
        return true;
    }

    /**
     * Returning true asks the dispatcher to reschedule a job that was stopped before it finished;
     * the running ScheduleFetchTask is not cancelled here.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        CLog.w(TAG, "onStopJob");
        return true;
    }

    /**
     * Keeps the job service and its parameters so the result can be reported back on the main
     * thread in onPostExecute.
     */
    private class ScheduleFetchTask extends AsyncTask<Void, Void, Boolean> {
        private final JobService jobService;
        private final JobParameters job;

        private ScheduleFetchTask(JobService jobService, JobParameters job) {
            this.jobService = jobService;
            this.job = job;
        }

        @Override
        protected Boolean doInBackground(Void... dummy) {
            return requestSchedule();
        }

        /**
         * The returned value is the needsReschedule flag. SUCCESS updates the schedule and returns
         * false. A code in the 4xx range, such as 404, also returns false. Any other failure, such
         * as a 503 or a code of 0, returns true so the exponential retry strategy applies.
         */
        protected Boolean requestSchedule() {
            RecordingScheduleTask task = new RecordingScheduleTask(jobService);
            NetworkResultStatus status = task.makeRequest();
            if (status == NetworkResultStatus.SUCCESS) {
                FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(jobService);
                fleetScheduleManager.updateSchedule(jobService);
            } else if (task.getCode() >= 400 && task.getCode() < 500) {
                // do not reschedule if it's an invalid request
                CLog.w(TAG, "server rejected get_drive_recording_schedule");
                return false;
            } else {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean needsReschedule) {
            // A job whose onStartJob returned true must be ended with jobFinished; without this
            // call the dispatcher treats the job as still running.
            jobService.jobFinished(job, needsReschedule);
        }
    }

    /**
     * setReplaceCurrent(true) means a repeated call replaces the existing job with the same TAG
     * rather than adding a second one.
     */
    static public void schedule(Context context) {
        CLog.i(TAG, "schedule");
        FirebaseJobDispatcher scheduler = FirebaseJobSchedulerUtils.get(context);
        scheduler.mustSchedule(scheduler.newJobBuilder().setService(FleetScheduleJobService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setLifetime(2)
                // runs every 3 to 6 hours
                .setTrigger(Trigger.executionWindow(10800,21600))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                .build());
    }

    /**
     * Uses the separate tag TAG + "-once", so an immediate one-shot run does not replace the
     * recurring job registered by schedule.
     */
    static public void fetch(Context context) {
        CLog.i(TAG, "fetch");
        FirebaseJobDispatcher scheduler = FirebaseJobSchedulerUtils.get(context);
        scheduler.mustSchedule(scheduler.newJobBuilder().setService(FleetScheduleJobService.class)
                .setTag(TAG + "-once")
                .setRecurring(false)
                .setLifetime(1)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                .build());
    }

    /**
     * Cancels both tags, so neither the one-shot job nor the recurring job is run again.
     */
    static public void cancel(Context context) {
        CLog.i(TAG, "cancel");
        FirebaseJobDispatcher scheduler = FirebaseJobSchedulerUtils.get(context);
        scheduler.cancel(TAG + "-once");
        scheduler.cancel(TAG);
    }
}
