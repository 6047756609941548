/*
 * Stand-in for Firebase JobDispatcher's JobService (see FirebaseJobDispatcher). GooglePlayDriver
 * starts it with ACTION_EXECUTE; it runs onStartJob on the main thread and, once the job is done,
 * schedules the retry or the next run of a recurring job.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {
    static final Map<String, Job> sRunning = new HashMap<>();
    private static final Map<String, Integer> sAttempts = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction())) {
            Job job;
            synchronized (sRunning) {
                job = sRunning.get(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
            }
            if (job != null && !onStartJob(job)) {
                jobFinished(job, false);
            }
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        Job job = (Job) params;
        synchronized (sRunning) {
            if (sRunning.get(job.tag) != job) {
                return;
            }
            sRunning.remove(job.tag);
        }
        if (needsReschedule) {
            int attempt;
            synchronized (sAttempts) {
                Integer previous = sAttempts.get(job.tag);
                attempt = previous == null ? 1 : previous + 1;
                sAttempts.put(job.tag, attempt);
            }
            GooglePlayDriver.schedule(this, job, job.retryStrategy.backoffSeconds(attempt) * 1000L);
        } else {
            synchronized (sAttempts) {
                sAttempts.remove(job.tag);
            }
            if (job.recurring) {
                GooglePlayDriver.schedule(this, job, job.trigger.windowStart * 1000L);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
