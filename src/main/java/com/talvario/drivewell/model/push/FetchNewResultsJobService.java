/*
 * Runs a one-off Firebase JobDispatcher job that fetches new trip results. schedule queues the job
 * under a fixed tag to run at once, replacing any pending copy. When the job starts, onStartJob
 * checks that the user is signed in. It then either cancels the job or passes the job parameters
 * to a FetchNewResultsTask, which carries on after onStartJob returns.
 */
package com.talvario.drivewell.model.push;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.model.FetchNewResultsTask;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class FetchNewResultsJobService extends JobService {

    private static final String TAG = "FetchNewResultsJobService";

    @Override
    public boolean onStartJob(JobParameters job) {
        CmtService.init(this, TAG);
        // Without a signed-in user there is nothing to fetch, so the job under this tag is
        // cancelled, and false tells the dispatcher that no work is still running.
        if (!AppConfiguration.getConfiguration(this).isAuthenticated()) {
            CLog.w(TAG, "onStartJob NOAUTH");
            FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(this);
            dispatcher.cancel(TAG);
            return false;
        }

        new FetchNewResultsTask(this, job).execute();

        // True tells the dispatcher the job is still running after this method returns, while the
        // task works.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        CLog.w(TAG, "onStopJob");
        // True asks the dispatcher to run the stopped job again later.
        return true;
    }

    public static void schedule(Context context) {
        CLog.i(TAG, "schedule");

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // mustSchedule throws if the job cannot be queued rather than returning a result code. The
        // shared TAG with setReplaceCurrent(true) keeps at most one pending fetch, and
        // DEFAULT_EXPONENTIAL spaces out the retries.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(FetchNewResultsJobService.class)
                .setTag(TAG)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setRecurring(false)
                .setTrigger(Trigger.NOW)
                .setConstraints(2)
                .build());
    }
}
