package com.talvario.drivewell.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.NotMainThreadException;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Sequential scheduler of remote tasks (client requests to AppServer).
 * The scheduler allows only MAX_RUNNING_TASKS to execute in parallel.
 * Each remote AsyncTask should have its mCallerTag (String) set so that
 * repeating requests from the client UI can be throttled to only one request per OK_DELAY millis.
 * All control calls must be performed on and called back from the main UI thread.
 */
public class RemoteTaskScheduler {
    static final String TAG = "RemoteTaskScheduler";
    static final boolean DEBUG = true;
    /**
     * Twenty seconds in milliseconds. With Delay.OK, a tag that ended at 100000 ms is skipped at
     * 115000 ms and runs again from 120000 ms.
     */
    private static final int OK_DELAY = 20 * 1000;

    /** maximal number of running tasks */
    final int MAX_RUNNING_TASKS = 2;

    /**
     * One entry per caller tag, kept after the task ends so its end time can throttle later
     * requests. A null tag is a valid HashMap key shared by all untagged tasks.
     */
    final Map<String, Task> mTasks = new HashMap<>();
    final Deque<AppServerAsyncTask<?,?>> mJobQueue = new ArrayDeque<>();
    /**
     * Changed only on the main thread, so it needs no locking.
     */
    int mRunningTaskCount = 0;

    private RemoteTaskScheduler(Context context) {
    }

    private static RemoteTaskScheduler remoteTaskScheduler;

    /**
     * Synchronized so concurrent first calls create a single instance. The context passed on later
     * calls has no effect.
     */
    public static synchronized RemoteTaskScheduler get(Context context) {
        if (remoteTaskScheduler == null)
            remoteTaskScheduler = new RemoteTaskScheduler(context);
        return remoteTaskScheduler;
    }

    /**
     * These fields are unsynchronized, so every control call must run on the main looper.
     */
    void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w(TAG, "checkMainThread");
            throw new NotMainThreadException();
        }
    }

    /**
     * Put a task into the queue, and schedule it to start immediately or later, depending
     * on the delay parameter and the availability of slots for running tasks.
     * All control calls must be performed on the main UI thread.
     * The scheduler may return before the requested operation is started.
     * The scheduler may not run a task multiple times in a row.
     * @param task the AppServerAsyncTask.  If the {@link AppServerAsyncTask#mCallerTag} field is set,
     *             then requests which repeat within OK_DELAY millis are ignored
     * @param delay use Delay.OK or Delay.SOON
     * Invoked on main UI thread
     * @param callback is invoked when a task is enqueued, rejected or started to execute
     *                 (and the task begins its doInBackground())
     * Can run on AsyncTask thread
     */
    public boolean runTask(AppServerAsyncTask<?,?> task,
                           Delay delay,
                           QueuedNetworkCallback<?> callback)
    {
        checkMainThread();
        Task testTask = mTasks.get(task.mCallerTag);

        if (testTask != null) {
            // FORCED skips both checks, so it can queue another copy of a tag that is still
            // active.
            if (delay != Delay.FORCED) {
                if (testTask.isActive) {
                    // task with the same name is already running or scheduled: skip
                    if (callback != null) {
                        callback.skipped();
                    }
                    return false;
                } else if (delay == Delay.OK) {
                    // check if the task was not run recently.
                    long sinceEnd = Clock.now() - testTask.endTs;
                    // Delay.SOON never reaches this check, so it only avoids tags that are still
                    // active.
                    if (sinceEnd < OK_DELAY) {
                        if (callback != null) {
                            callback.skipped();
                        }
                        return false;
                    }
                }
            }
            testTask.isActive = true;
        } else {
            // A new entry starts active, so repeats of this tag are skipped while it waits in the
            // queue.
            mTasks.put(task.mCallerTag, new Task());
        }
        mJobQueue.addLast(task);
        if (callback != null) callback.enqueued();
        runNextTask();
        return true;
    }

    /**
     * Put a task into the queue. Run as soon as possible.
     * The task may ignore reacting on start and end events completely.
     * All control calls must be performed on the main UI thread.
     * The scheduler may return before the requested operation is started.
     * @param task the AppServerAsyncTask.  The {@link AppServerAsyncTask#mCallerTag} field is must not be set.
     * @param qnCallback is invoked when a task is enqueued, rejected or started to execute
     *        (and the task will soon begin to run doInBackground())
     */
    public void runUniqueTask(AppServerAsyncTask<?,?> task,
                              QueuedNetworkCallback<?> qnCallback)
    {
        checkMainThread();
        // Replaces any entry for the tag without the active and recent-run checks that runTask
        // makes.
        mTasks.put(task.mCallerTag, new Task());
        mJobQueue.addLast(task);
        if (qnCallback != null) qnCallback.enqueued();
        runNextTask();
    }

    /**
     * Called when a task has finished.
     * @param callerTag the caller tag of the finished task
     * @param cancelled whether the task was cancelled; cancelled tasks don't update the end time
     */
    void taskEnded(String callerTag, boolean cancelled) {
        checkMainThread();
        Task testTask = mTasks.get(callerTag);
        if (testTask == null) {
            return; // unknown task
        }
        // Unknown tags returned above, so only tracked tasks free a slot.
        mRunningTaskCount--;
        if (mRunningTaskCount < 0) {
            throw new IllegalStateException("RemoteTaskScheduler has negative number of tasks "+mRunningTaskCount);
        }
        testTask.isActive = false;
        // Cancelled runs keep the previous end time, so they don't restart the OK throttle window.
        if (!cancelled) {
            testTask.endTs = Clock.now();
        }
        runNextTask();
    }

    /* run another task if less than MAX_RUNNING_TASKS of tasks are already running.
       Called from runTask, runUniqueTask or taskEnded.
       The callers already checked that UI is available using checkMainThread.
     */
    private void runNextTask() {
        if (MAX_RUNNING_TASKS <= mRunningTaskCount) {
            return;
        }
        // Starts at most one task per call. Each caller adds one job or frees one slot, so one
        // start is enough.
        if (mJobQueue.size() > 0) {
            AppServerAsyncTask<?,?> task = mJobQueue.removeFirst();
            // Relies on runTask or runUniqueTask having created this tag's entry before queuing.
            mTasks.get(task.mCallerTag).isActive = true;
            // The thread-pool executor lets up to MAX_RUNNING_TASKS run in parallel instead of one
            // after another on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mRunningTaskCount++;
        }
    }

    class Task {
        boolean isActive = true;
        long endTs = 0;

    }
}
