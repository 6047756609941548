/*
 * Connects a JobScheduler job to the app's broadcast-based sync. Starting the job registers a
 * receiver for a sync-finished action and broadcasts a sync-now request. The job keeps running
 * until that finished broadcast arrives. mParams and mIsReceiverRegistered carry state between
 * onStartJob, the receiver and onStopJob, and the flag prevents the receiver from being
 * unregistered twice.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.drivewell.api.IntentResolver;

@TargetApi(21)
public class TelematicsSyncService extends JobService {

    private static final String TAG = "TelematicsSyncService";
    JobParameters mParams;
    boolean mIsReceiverRegistered = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.i(TAG, "Receiver got action " + intent.getAction() + " job=" + mParams.getJobId());
            synchronized (this) {
                if (mIsReceiverRegistered) {
                    TelematicsSyncService.this.unregisterReceiver(mReceiver);
                }
                mIsReceiverRegistered = false;
            }

            // Passing false means a finished sync is not rescheduled.
            jobFinished(mParams, false);
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        CLog.i(TAG, "on start job: " + params.getJobId());
        mParams = params;
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentResolver.r(this, "action.SYNC_FINISHED"));
        synchronized (this) {
            registerReceiver(mReceiver, filter);
            mIsReceiverRegistered = true;
        }
        sendBroadcast(new Intent(IntentResolver.r(this, "action.SYNC_NOW_REQUEST")));
        // Returning true tells JobScheduler the work continues asynchronously, so the job ends
        // only through jobFinished in the receiver or through onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.i(TAG, "on stop job: " + params.getJobId());
        synchronized (this) {
            if (mIsReceiverRegistered) {
                unregisterReceiver(mReceiver);
            }
            mIsReceiverRegistered = false;
        }
        return true; // request reschedule, if OS policy allows
    }
}
