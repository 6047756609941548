package com.talvario.drivewell.model.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An Otto bus that takes posts from any thread and delivers them on the main thread, where the
 * subscribers (screens and managers) live.
 */
public class ThreadedBus extends Bus {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ThreadedBus() {
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThreadedBus.super.post(event);
                }
            });
        }
    }
}
