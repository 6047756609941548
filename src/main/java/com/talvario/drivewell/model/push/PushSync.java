/*
 * Base for platform JobService jobs that start a Model and wait for a bus event to finish.
 * onStartJob registers the subclass's subscriber on the shared bus, then starts the model. endJob
 * is called by the subscriber or when the job is stopped; it stops the model, unregisters the
 * subscriber and reports the job finished.
 */
package com.talvario.drivewell.model.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract public class PushSync extends JobService {

    private static final String TAG = "PushSync";
    boolean mIsBusRegistered;
    Model mModel;
    JobParameters mParams;
    private Object mSubscriber;

    @Override
    public boolean onStartJob(JobParameters params) {
        CLog.i(TAG, "on start job: " + params.getJobId());
        Sp.get(this);
        mParams = params;
        mSubscriber = (getSubscriber());
        // Registering before the model starts means events the model posts as it starts reach the
        // subscriber.
        BusProvider.getInstance().register(mSubscriber);
        mModel = (getModel());
        mIsBusRegistered = true;
        mModel.onStart();

        // True keeps the job running until endJob calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.i(TAG, "on stop job: " + params.getJobId());
        endJob();
        // True asks the system to reschedule the stopped job.
        return true;
    }

    /**
     * The guards make a second call skip the model and bus steps, but jobFinished still runs on
     * every call.
     */
    void endJob() {
        if (mModel!=null) {
            mModel.onStop();
            mModel = null;
        }
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
        }
        jobFinished(mParams, false);
    }

    abstract Object getSubscriber();

    abstract Model getModel();
}
