/*
 * Runs on each JobDispatcher trigger. It initializes the service layer, checks for anomalies and
 * SDK state, and starts Bluetooth scanning, all regardless of authentication. Only when the
 * configuration is authenticated does it hand off to Syncher and keep the job open until the sync
 * callback fires. scheduleRecurring registers the job under TAG and replaces any job already
 * scheduled under that tag.
 */
package com.talvario.drivewell.datamodel.sync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

/**
 * Recurring job that runs a sync through {@link Syncher} when the user is authenticated.
 */
public class SyncJobService extends JobService {
    static final String TAG = "SyncJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // These startup steps come before the authentication check, so they run on every trigger,
        // even for a signed-out user.
        CmtService.init(this, TAG);

        AnomalyChecker.get(this).checkNow("JobService");

        BgTripUtils.checkSdkState(TAG, this);

        BtScanBootstrapper.getInstance(this).start();

        boolean authenticated = AppConfiguration.getConfiguration(this).isAuthenticated();
        // Returning false tells the dispatcher there is no outstanding work, so the job ends at
        // once.
        if (!authenticated) {
            return false;
        }

        Syncher
                .get(this)
                .sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        // needsReschedule is not consulted here; the job is always finished with
                        // needsReschedule false, and the recurring trigger brings the next run.
                        jobFinished(params, false);
                    }
                });
        // Returning true keeps the job alive until jobFinished is called from the sync callback on
        // SyncThread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        CLog.w(TAG, "onStopJob");
        // Returning true asks the dispatcher to retry the job under its retry strategy; the
        // running sync itself is not stopped here.
        return true;
    }

    public static synchronized void scheduleRecurring(@NonNull Context context) {
        CLog.i(TAG,"scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // mustSchedule throws rather than returning an error code when scheduling fails; the
        // execution window runs from 10800 to 21600 seconds, that is three to six hours.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(SyncJobService.class)
                .setTag(TAG)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(new int[]{2})
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(10800, 21600))
                .build());
    }
}
