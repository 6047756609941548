/*
 * Runs tick uploads as a Firebase JobDispatcher job. scheduleTripUpload cancels any job under this
 * tag and, if asked, schedules a one-off immediate job with exponential retry. Its network
 * constraint follows the Wi-Fi-only setting. When the job starts, it checks authentication and
 * whether a drive is in progress. It then hands a callback to TickUploader.sync, which later calls
 * jobFinished with the uploader's reschedule decision.
 */
package com.talvario.drivewell.service.ticks;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class TickUploadJobService extends JobService {
    private static final String TAG = "TickUploadJobService";

    /**
     * Schedules a {@link TickUploader sync()}
     *
     * @param context application context
     */
    public synchronized static void scheduleTripUpload(@NonNull Context context, boolean schedule) {

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // The old job is cancelled before the new one is scheduled, so calling with schedule=false
        // simply removes any pending upload job.
        dispatcher.cancel(TAG);

        if (schedule) {
            dispatcher.mustSchedule(
                    dispatcher.newJobBuilder()
                            .setService(TickUploadJobService.class)
                            .setTag(TAG)
                            .setRecurring(false)
                            .setLifetime(2)
                            .setTrigger(Trigger.NOW)
                            .setReplaceCurrent(true)
                            .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                            .setConstraints(new int[]{AppConfiguration.getConfiguration(context).isUploadOnWifiOnly() ? 1 : 2})
                            .build());
        }

        CLog.i(TAG, "scheduleTripUpload: schedule=" + schedule);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Initialises the service layer before any configuration or uploader is touched, since the
        // job may start in a fresh process.
        CmtService.init(this, TAG);

        final AppConfiguration config = AppConfiguration.getConfiguration(this);

        if (!config.isAuthenticated()) {
            CLog.w(TAG, "onStartJob NOAUTH");
            // Returning false tells the dispatcher no work is running, and no reschedule is
            // requested, so an unauthenticated user gets no retries.
            return false;
        }

        // The callback is the link back to the dispatcher. Passing true to jobFinished asks the
        // dispatcher to retry using the job's retry strategy.
        TickUploadCallback cb = new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "jobFinished id=" + id + " needsReschedule=" + needsReschedule);
                jobFinished(jobParameters, needsReschedule);
            }
        };

        if (TelematicsManager.isInDrive()) {
            CLog.i(TAG, "onStartJob, but rescheduling because currently in drive");
            // An upload is never attempted during a drive. Calling finished(true) asks for a
            // retry, and the job is then reported as already done.
            cb.finished(true);
            return false;
        }

        TickUploader.get(this).sync(cb);

        // Returning true keeps the job open while the upload thread works. The callback's
        // jobFinished call is what ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        return true;
    }
}
