/*
 * Runs the one-shot retry job that LiveTracker schedules after a recoverable post failure, posting
 * the location for the MAC id in the job's extras. The static scheduled flag is shared with
 * LiveTracker and is cleared as soon as a job starts, so a later failure can schedule again. The
 * post runs in an AsyncTask and reports through jobFinished, asking the dispatcher to reschedule
 * after another recoverable failure.
 */
package com.talvario.drivewell.service.livetracking;

import android.os.AsyncTask;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.LiveTrackingRequest;
import com.talvario.drivewell.service.types.LiveTracking;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class LiveTrackingJobService extends JobService {

    private static final String TAG = "LiveTracking";

    /**
     * whether a live tracking job is currently scheduled
     */
    private static boolean _isScheduled;

    /**
     * Synchronized on the class so LiveTracker and the job read and write the flag consistently
     * across threads.
     */
    public static synchronized boolean isScheduled() {
        return _isScheduled;
    }

    public static synchronized void setScheduled(boolean isScheduled) {
        _isScheduled = isScheduled;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        CmtService.init(this, "LiveTracking");
        AppConfiguration config = AppConfiguration.getConfiguration(this);
        // Cleared before the auth check, so even a job that does nothing lets later failures
        // schedule a new one.
        setScheduled(false);

        if (!config.isAuthenticated()) {
            CLog.w(TAG, "onStartJob NOAUTH");
            // Returning false tells the dispatcher the job is done, and it is not retried.
            return false;
        }
        new JobPostTask(this, jobParameters).execute();

        // Answers the question: "Is there still work going on?"
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        // Returning true asks the dispatcher to retry the job if it is stopped before finishing.
        return true;
    }

    private class JobPostTask extends AsyncTask<Void, Void, Boolean> {

        private final JobService service;
        private final JobParameters jobParams;

        private JobPostTask(JobService service, JobParameters jobParams) {
            this.service = service;
            this.jobParams = jobParams;
        }

        @Override
        protected Boolean doInBackground(Void ... arg0) {
            return postLocation();
        }

        protected Boolean postLocation() {
            // Same outcome rules as LiveTracker's task: success and 4xx give false, anything else
            // gives true.
            Boolean result = false;
            String driveId = jobParams.getExtras().getString("MAC");
            LiveTracking locationRequest = LiveTracker.getLocationRequest(service, driveId);
            if (locationRequest != null) {
                LiveTrackingRequest request = new LiveTrackingRequest(service, locationRequest);
                NetworkResultStatus nrs = request.makeRequest();
                if (nrs == NetworkResultStatus.SUCCESS) {

                } else if (request.getCode() >= 400 && request.getCode() < 500) {
                    CLog.w(TAG, "post rejected");
                } else {
                    //error, might be recoverable, try again
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean xIsNetworkException) {
            finishJob(xIsNetworkException);
        }

        protected void finishJob(Boolean xIsNetworkException) {
            // The second argument asks for a reschedule, so a true result retries under the job's
            // exponential strategy.
            service.jobFinished(jobParams, xIsNetworkException);
        }
    }

}
