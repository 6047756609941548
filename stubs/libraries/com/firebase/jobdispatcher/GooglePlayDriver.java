/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver. Instead of handing jobs to Google Play
 * services it hands them to Android's JobScheduler: the job's tag gives the JobScheduler job id,
 * its trigger window the latency and deadline (or, for a recurring job, the period and flex), its
 * constraints the network, charging and idle requirements, its retry strategy the back-off (none
 * for an idle job, which Android refuses), and its lifetime whether the job is persisted across
 * reboots.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

public class GooglePlayDriver implements Driver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    private final Context context;
    private final JobScheduler scheduler;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
        this.scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    static int jobId(String tag) {
        return tag.hashCode();
    }

    @Override
    public void schedule(Job job) {
        int id = jobId(job.tag);
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) {
            return;
        }
        JobInfo.Builder b = new JobInfo.Builder(id, new ComponentName(context, job.service))
                .setExtras(extras(job))
                .setPersisted(job.lifetime == Lifetime.FOREVER);
        boolean idle = false;
        if (job.recurring) {
            b.setPeriodic(job.trigger.windowEnd * 1000L, (job.trigger.windowEnd - job.trigger.windowStart) * 1000L);
        } else {
            b.setMinimumLatency(job.trigger.windowStart * 1000L)
                    .setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }
        for (int constraint : job.constraints) {
            switch (constraint) {
                case 1: // ON_UNMETERED_NETWORK
                    b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                    break;
                case 2: // ON_ANY_NETWORK
                    b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    break;
                case 4: // DEVICE_CHARGING
                    b.setRequiresCharging(true);
                    break;
                case 8: // DEVICE_IDLE
                    b.setRequiresDeviceIdle(true);
                    idle = true;
                    break;
                default:
                    break;
            }
        }
        if (!idle) { // Android refuses a back-off policy on a job that waits for the idle device
            b.setBackoffCriteria(job.retryStrategy.initialBackoff * 1000L,
                    job.retryStrategy.policy == RetryStrategy.RETRY_POLICY_EXPONENTIAL
                            ? JobInfo.BACKOFF_POLICY_EXPONENTIAL : JobInfo.BACKOFF_POLICY_LINEAR);
        }
        scheduler.schedule(b.build());
    }

    /** The job's extras, with its tag, as JobScheduler keeps them. */
    private static PersistableBundle extras(Job job) {
        PersistableBundle p = new PersistableBundle();
        Bundle extras = job.extras;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                if (v instanceof String) {
                    p.putString(key, (String) v);
                } else if (v instanceof Integer) {
                    p.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    p.putLong(key, (Long) v);
                } else if (v instanceof Double) {
                    p.putDouble(key, (Double) v);
                } else if (v instanceof Boolean) {
                    p.putBoolean(key, (Boolean) v);
                }
            }
        }
        p.putString(EXTRA_TAG, job.tag);
        return p;
    }

    @Override
    public void cancel(String tag) {
        scheduler.cancel(jobId(tag));
    }

    @Override
    public void cancelAll() {
        scheduler.cancelAll();
    }
}
