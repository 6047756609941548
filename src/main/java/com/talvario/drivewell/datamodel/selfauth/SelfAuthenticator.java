/*
 * Queues self-authentication requests and runs them one at a time on one background thread, then
 * reports each result on the main thread. Both authenticate overloads create the queue lazily, add
 * a request and start the Processor thread on first use; later calls only add to the queue. For
 * each request, process skips the server call and reports 200 when the configuration already says
 * authenticated. Otherwise it runs SelfAuthenticateTask synchronously and reports that task's
 * code. postToMainThread sends a local configuration-changed broadcast before onSuccess for 200,
 * and passes every other code to onFailure.
 */
package com.talvario.drivewell.datamodel.selfauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.appserver.SelfAuthenticateTask;

import java.util.concurrent.LinkedBlockingQueue;

public class SelfAuthenticator {
    private static final String TAG = "SelfAuthenticator";
    private static SelfAuthenticator sSelfAuthenticator;

    public static synchronized SelfAuthenticator get(Context context) {
        if (sSelfAuthenticator == null) {
            sSelfAuthenticator = new SelfAuthenticator(context);
        }
        return sSelfAuthenticator;
    }

    private final Context mContext;
    private LinkedBlockingQueue<ProfileCallback> mQueue;
    private Runnable mProcessor;

    private SelfAuthenticator(Context context) {
        // Keeps the application context, so the process-wide singleton does not hold on to the
        // caller's context.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized, like the other overload, so creating the queue and starting the single
     * processor thread cannot race between callers.
     */
    public synchronized void authenticate(@NonNull SelfAuthCallback callback) {
        if (mQueue == null) {
            mQueue = new LinkedBlockingQueue<>();
        }
        // An empty Profile is sent when no first name is given.
        mQueue.add(new ProfileCallback(new Profile(), callback));
        // mProcessor is never reset, so at most one processor thread is started for the
        // singleton's lifetime.
        if (mProcessor == null) {
            mProcessor = new Processor();
            Thread processThread = new Thread(mProcessor);
            processThread.setName(TAG);
            processThread.start();
        }
    }

    public synchronized void authenticate(String firstName, @NonNull SelfAuthCallback callback) {
        if (mQueue == null) {
            mQueue = new LinkedBlockingQueue<>();
        }
        Profile profile = new Profile();
        profile.firstName = firstName;
        mQueue.add(new ProfileCallback(profile, callback));
        if (mProcessor == null) {
            mProcessor = new Processor();
            Thread processThread = new Thread(mProcessor);
            processThread.setName(TAG);
            processThread.start();
        }
    }

    private class Processor implements Runnable {
        @Override
        public void run() {
            for (;;) {
                ProfileCallback pc = null;
                try {
                    // take blocks until a request is queued, so the thread waits idle between
                    // requests.
                    pc = mQueue.take();
                } catch (InterruptedException e) {
                    CLog.e(TAG, "Interrupted", e);
                }
                process(pc);
            }
        }
    }

    private static class ProfileCallback {
        final Profile profile;
        final SelfAuthCallback callback;
        ProfileCallback(@NonNull Profile profile, @NonNull SelfAuthCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    private void process(@NonNull ProfileCallback pc) {
        CLog.i(TAG, "start");
        Configuration config = AppConfiguration.getConfiguration(mContext);
        // An already-authenticated configuration is reported as 200 without any network call, so
        // it still triggers the broadcast and onSuccess.
        if (config.isAuthenticated()) {
            postToMainThread(pc.callback, 200);
            return;
        }
        SelfAuthenticateTask task = new SelfAuthenticateTask(mContext, pc.profile);
        // makeRequest runs synchronously on the processor thread, so getCode is read only after
        // the request has completed.
        task.makeRequest();
        postToMainThread(pc.callback, task.getCode());
        CLog.i(TAG, "end");
    }

    private void postToMainThread( final SelfAuthCallback c, final int httpCode) {
        // A Handler on the main looper moves the callback off the processor thread onto the UI
        // thread.
        Handler main = new Handler(mContext.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                // Only an exact 200 counts as success; for example, a code of 201 or 401 goes to
                // onFailure with that same value.
                if (httpCode == 200) {
                    Intent configIntent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(configIntent);
                    c.onSuccess();
                } else {
                    c.onFailure(httpCode);
                }
            }
        });
    }
}
