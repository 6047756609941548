/*
 * Stand-in for Firebase JobDispatcher's JobService (see FirebaseJobDispatcher). It is Android's
 * JobService: JobScheduler starts it for a job that GooglePlayDriver scheduled, and it hands the
 * job on to onStartJob with the tag and extras that the job was built with. jobFinished tells
 * JobScheduler that the job is done, and whether it is to be retried with the job's back-off.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {
    private final Map<String, android.app.job.JobParameters> running = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        JobParameters job = new Params(params);
        synchronized (running) {
            running.put(job.getTag(), params);
        }
        boolean moreWork = onStartJob(job);
        if (!moreWork) {
            synchronized (running) {
                running.remove(job.getTag());
            }
        }
        return moreWork;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        JobParameters job = new Params(params);
        synchronized (running) {
            running.remove(job.getTag());
        }
        return onStopJob(job);
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters params;
        synchronized (running) {
            params = running.remove(job.getTag());
        }
        if (params != null) {
            jobFinished(params, needsReschedule);
        }
    }

    /** A job as JobScheduler hands it in. */
    private static final class Params implements JobParameters {
        private final Bundle extras;

        Params(android.app.job.JobParameters params) {
            extras = new Bundle(params.getExtras());
        }

        @Override
        public String getTag() {
            return extras.getString(GooglePlayDriver.EXTRA_TAG);
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }
}
