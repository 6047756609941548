/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver. Instead of handing jobs to Google Play
 * services it keeps them in this process: when a job's trigger window opens, its JobService is
 * started with ACTION_EXECUTE. Jobs do not survive the process.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver implements Driver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    private static final Map<String, Job> sPending = new HashMap<>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        schedule(context, job, job.trigger.windowStart * 1000L);
    }

    static void schedule(final Context context, final Job job, long delayMillis) {
        synchronized (sPending) {
            Job old = sPending.get(job.tag);
            if (old != null && !job.replaceCurrent) {
                return;
            }
            if (old != null) {
                sHandler.removeCallbacksAndMessages(old);
            }
            sPending.put(job.tag, job);
        }
        sHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                synchronized (sPending) {
                    if (sPending.get(job.tag) != job) {
                        return;
                    }
                    sPending.remove(job.tag);
                }
                JobService.sRunning.put(job.tag, job);
                Intent intent = new Intent(ACTION_EXECUTE).setClass(context, job.service)
                        .putExtra(EXTRA_TAG, job.tag);
                if (job.extras != null) {
                    intent.putExtras(job.extras);
                }
                context.startService(intent);
            }
        }, job, android.os.SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    @Override
    public void cancel(String tag) {
        synchronized (sPending) {
            Job job = sPending.remove(tag);
            if (job != null) {
                sHandler.removeCallbacksAndMessages(job);
            }
        }
    }

    @Override
    public void cancelAll() {
        synchronized (sPending) {
            for (Job job : sPending.values()) {
                sHandler.removeCallbacksAndMessages(job);
            }
            sPending.clear();
        }
    }
}
