/*
 * Refreshes marketing materials from the server as a dispatcher job, either once right away or as
 * a recurring job with a window of roughly half a day to a day. Both kinds require a network
 * connection. onStartJob starts an AsyncTask that fetches in the background and reports
 * jobFinished when done, so the job stays open until the fetch returns.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

/**
 * This service refreshes marketing materials stored on the server
 * so content doesn't go stale. The job dispatcher calls onStartJob
 * on the schedule set up by refreshNow or refreshPeriodic.
 */
public class ServerContentRefreshService extends JobService {

    static final String TAG = "ServerContentRefreshService";

    public static void refreshNow(Context context) {
        // The immediate job uses its own tag, so it never collides with the periodic one.
        schedule(context, true);
        CLog.v(TAG, "refreshNow: scheduled");
    }

    static void refreshPeriodic(Context context) {
        schedule(context, false);
        CLog.v(TAG, "refreshPeriodic: scheduled");
    }

    /**
     * Tags are TAG with "-now" for the immediate job and TAG alone for the periodic one, and
     * onStartJob relies on this to tell them apart. The window runs from 43200 seconds (12 hours)
     * to 86400 seconds (1 day). With replaceCurrent false, an existing job under the same tag is
     * kept.
     */
    private static void schedule(Context context, boolean now) {
        CLog.v(TAG, "schedule isNow=" + now);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(ServerContentRefreshService.class)
                .setTag(TAG + (now ? "-now" : ""))
                .setRecurring(!now)
                .setLifetime(2) // forever
                .setTrigger(now ? Trigger.NOW :
                        Trigger.executionWindow(
                        (int) TimeUnit.HOURS.toSeconds(12),
                        (int) TimeUnit.DAYS.toSeconds(1)))
                .setReplaceCurrent(false)
                .setConstraints(new int[]{2}) // any network
                .build();

        // mustSchedule throws rather than returning a result code when the dispatcher cannot
        // schedule the job.
        dispatcher.mustSchedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        CmtService.init(this, TAG);
        // Only the plain tag counts as periodic, so any other tag, including the "-now" one, is
        // logged as immediate.
        if (jobParameters.getTag().equals(TAG)) {
            CLog.i(TAG, "onStartJob: periodic refresh");
        } else {
            CLog.i(TAG, "onStartJob: immediate refresh");
        }
        new DailyRefreshTask(this, jobParameters).execute();
        // Returning true keeps the job open until DailyRefreshTask calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to retry a job that was stopped early.
        return false;
    }

    // onStartJob() executes on the main thread, so the fetch runs in the background
    // and the task tells the dispatcher that the job is complete using jobFinished().
    private static class DailyRefreshTask extends AsyncTask<Void, Void, Void> {
        private final JobService jobService;
        private final JobParameters jobParameters;

        DailyRefreshTask(JobService jobService, JobParameters jobParameters) {
            this.jobService = jobService;
            this.jobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MarketingMaterialsManager.get(jobService).fetchOnBackgroundThread();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the fetch returns. false means the job needs no
            // reschedule.
            jobService.jobFinished(jobParameters, false);
        }
    }
}
