/*
 * Runs a recurring dispatcher job that, when the recording service is not already running,
 * refreshes SDK state checks, re-registers activity transitions, pokes the background trip
 * receiver and requests a backstop wakeup. The work runs on an AsyncTask, and the job stays open
 * from onStartJob until onPostExecute calls jobFinished.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class BatteryChargingJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        CmtService.init(this, "BatteryChargingJobService");
        new ChargingCheckTask(this, jobParameters).execute();
        return true;
        // returning true from onStartJob() means that the call is processing asynchronously(on a separate thread.)
    }

    /**
     * Registers the job under one fixed tag with replace-current set, so repeated calls keep a
     * single recurring schedule instead of stacking copies; synchronized serialises concurrent
     * callers.
     */
    static public synchronized void scheduleRecurring(@NonNull Context context) {
        CLog.i("BatteryChargingJobService", "scheduleRecurring");
        final int HALFHOUR = 1800;
        final int HALFHOURS_PER_HOUR = 2;
        final int ONE_HOUR = 3600;
        // schedule the next run at some point between half an hour and an hour away
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(BatteryChargingJobService.class)
                // uniquely identifies the job
                .setTag("BatteryChargingJobService")
                .setLifetime(HALFHOURS_PER_HOUR)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(new int[]{4})
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(HALFHOUR, ONE_HOUR))
                .build());
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w("BatteryChargingJobService", "onStopJob");
        // Returning true asks the dispatcher to reschedule the interrupted job under its retry
        // strategy.
        return true;
    }

    private class ChargingCheckTask extends AsyncTask<Void,Void,Void> {
        private final JobService jobService;
        private final JobParameters jobParams;
        private final AppConfiguration configuration;

        ChargingCheckTask(JobService jobService, JobParameters jobParams) {
            this.jobService = jobService;
            this.jobParams = jobParams;
            configuration = AppConfiguration.getConfiguration(jobService);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BgTripUtils.checkSdkState("BatteryChargingJobService", jobService);
            // While the service runs, the wakeup steps are skipped, but onPostExecute still runs
            // and finishes the job.
            if (CmtService.isRunning()) return null;

            BgTripUtils.createUserActivityTransitions("BatteryChargingJobService", jobService);

            // to wake up the bg receiver if necessary
            BgTripReceiver.poke("BatteryChargingJobService", jobService);

            ServiceUtils.backstopServiceWakeup("BatteryChargingJobService", jobService);
            return null;
        }

        @Override
        protected void onPostExecute(Void empty) {
            CmtService.toast(jobService, "BatteryChargingJobService", false);
            // Retry is false because the recurring schedule brings the next run; without this call
            // the job would stay open.
            jobService.jobFinished(jobParams, /*retry*/ false);
        }
    }
}
