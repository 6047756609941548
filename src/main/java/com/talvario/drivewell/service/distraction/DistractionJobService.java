/*
 * Runs the Bluetooth device recording as a JobDispatcher job and schedules that job. onStartJob
 * checks authentication and cancels the recurring job when the user is not authenticated.
 * Otherwise it runs DistractionBtMonitor on a worker thread, which reports back through a
 * JobCallback that calls jobFinished. scheduleJob chooses the trigger window from the drive state
 * and, during a drive, also queues a one-shot job that runs at once.
 */
package com.talvario.drivewell.service.distraction;

import android.content.Context;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.RetryStrategy;

/**
 * Gathers distraction data (currently just Bluetooth state) through the Firebase JobDispatcher.
 * While in a drive the job runs every 5 to 10 minutes, otherwise every 3 to 6 hours.
 */
public class DistractionJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters job) {
        CmtService.init(this, "DistractionJobService");
        // if not authenticated stop the job and don't run any more
        if (!AppConfiguration.getConfiguration(this).isAuthenticated()) {
            CLog.w(W, "onStartJob NOAUTH");
            FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(DistractionJobService.this);
            // Cancels by the recurring tag, so no further periodic runs happen until scheduleJob
            // is called again.
            dispatcher.cancel("DistractionJobService");
            // false tells the dispatcher that no work is still running for this job.
            return false;
        }
        JobCallback callback = new JobCallback() {
            @Override
            public void onComplete() {
                // false means the job is not rescheduled as a retry.
                jobFinished(job, false);
            }
        };
        // A separate thread is needed because the recording sleeps two seconds waiting for profile
        // callbacks.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DistractionBtMonitor.getInstance().recordBondedDevices(DistractionJobService.this);
                callback.onComplete();
            }
        }, "DistractionJobService-" + callback.id);
        workThread.start();
        // true keeps the job open until the worker thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(W, "onStopJob");
        // true asks the dispatcher to retry under the job's exponential retry strategy; the worker
        // thread itself is not stopped.
        return true;
    }

    public static void scheduleJob(Context context) {
        boolean inDrive = TelematicsManager.isInDrive();
        CLog.i(W, "schedule isInDrive=" + inDrive);

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);

        // run the 'now' variant once
        if (inDrive) {
            // mustSchedule throws when scheduling fails instead of returning a result code;
            // setReplaceCurrent(true) on both builders means repeated calls replace the pending
            // job with the same tag rather than adding another.
            dispatcher.mustSchedule(
                    dispatcher.newJobBuilder()
                    .setService(DistractionJobService.class)
                    .setTag("DistractionJobService-now")
                    .setLifetime(1)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setRecurring(false)
                    .setTrigger(Trigger.NOW)
                    .build());
        }

        // then schedule the regular job
        dispatcher.mustSchedule(
                dispatcher.newJobBuilder()
                .setService(DistractionJobService.class)
                .setTag("DistractionJobService")
                .setLifetime(1)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setRecurring(true)
                .setTrigger(inDrive ? Trigger.executionWindow(300, 600) : Trigger.executionWindow(10800, 21600))
                .build());
    }

    /**
     * Log tag for this class.
     */
    private static final String W = "DistractionJobService";
}
