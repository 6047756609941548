/*
 * Runs the configuration fetch as a background job through the job dispatcher: schedule() enqueues
 * one immediate one-shot job and scheduleRecurring() a periodic one, and onStartJob handles both.
 * onStartJob hands the work to a ConfigFetchTask, which runs ConfigFetcher.fetch() off the main
 * thread and then, back on it, reports the result and calls jobFinished with its needsReschedule
 * flag. The static sNowJobIsScheduled flag stops schedule() from enqueueing again until the
 * pending one-shot job starts.
 */
package com.talvario.drivewell.service.config;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.concurrent.TimeUnit;

public class ConfigFetchJobService extends JobService {
    private static final String TAG = "ConfigFetchJobService";

    /**
     * Process-wide and held in memory only; both writers take the class lock.
     */
    static boolean sNowJobIsScheduled;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The tag tells the two jobs apart: schedule() uses TAG + "-once", while
        // scheduleRecurring() uses plain TAG.
        boolean singleShot = jobParameters.getTag().equals("ConfigFetchJobService-once");
        CmtService.init(this, TAG, "singleShot=" + singleShot);
        AppConfiguration.getConfiguration(this);
        if (singleShot) {
            // Clearing the flag before the fetch runs lets a schedule() call made during this
            // fetch queue another one-shot job.
            setNowJobIsScheduled(false);
        }
        new ConfigFetchTask(this, jobParameters).execute();
        // Returning true keeps the job open while the task works; deliverResult() closes it with
        // jobFinished.
        return true;
    }

    private static synchronized void setNowJobIsScheduled(boolean isScheduled) {
        sNowJobIsScheduled = isScheduled;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        return true; // true means to reschedule
    }

    public static void schedule(Context context) {
        CLog.i(TAG, "schedule");
        // Check and set happen under one lock, so concurrent callers enqueue only one job.
        synchronized (ConfigFetchJobService.class) {
            if (sNowJobIsScheduled) {
                return;
            }
            sNowJobIsScheduled = true;
        }
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ConfigFetchJobService.class)
                .setTag(TAG + "-once")
                .setRecurring(false)
                .setLifetime(2)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                .build());
    }

    public static void scheduleRecurring(Context context) {
        CLog.i(TAG, "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // The execution window runs from 3 to 6 hours after scheduling, that is 10800 to 21600
        // seconds.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ConfigFetchJobService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setLifetime(2)
                .setTrigger(Trigger.executionWindow((int) TimeUnit.HOURS.toSeconds(3), (int) TimeUnit.HOURS.toSeconds(6)))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                .build());
    }

    /**
     * Keeps the job parameters so that the result can finish the same job; onPostExecute runs on
     * the main thread.
     */
    private class ConfigFetchTask extends AsyncTask<Void, Void, ConfigFetchResult> {
        private final JobService service;
        private final JobParameters jobParams;

        private ConfigFetchTask(JobService service, JobParameters jobParameters) {
            this.service = service;
            jobParams = jobParameters;
        }

        @Override
        protected ConfigFetchResult doInBackground(Void... voids) {
            return fetchConfig(voids);
        }

        protected ConfigFetchResult fetchConfig(Void... voids) {
            return ConfigFetcher.get(service).fetch();
        }

        protected void onPostExecute(ConfigFetchResult result) {
            deliverResult(result);
        }

        protected void deliverResult(ConfigFetchResult result) {
            CLog.i(TAG, result.toString());
            CmtService.toast(service, result.toString(), false);
            // needsReschedule is true only when the fetch neither succeeded nor got a 4xx code, so
            // the dispatcher retries only those failures.
            service.jobFinished(jobParams, result.needsReschedule);
        }
    }

    /**
     * Both keys are written by ConfigFetcher.fetch(); 0 means nothing has been recorded yet.
     */
    public static long getLastFetchAttemptMillis(Context context) {
        return Sp.get(context).getLong("configuration_fetch_last_attempt_ms", 0);
    }

    public static long getLastFetchSuccessMillis(Context context) {
        return Sp.get(context).getLong("configuration_fetch_last_ms", 0);
    }

}
