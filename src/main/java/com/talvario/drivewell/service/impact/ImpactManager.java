/*
 * Collects the data of one tag impact at a time and uploads it as a series of alerts. onImpact
 * lazily starts a handler thread whose ImpactHandler moves from idle to recording to sending.
 * Impact starts and extensions, filter-engine data, tag log chunks and locations are all posted to
 * that thread, which builds ImpactAlert objects and puts them on a shared blocking queue. A
 * separate network thread drains the queue with retries and, once nothing is left to send, asks
 * the handler to stop sending. That step clears the impact, broadcasts a listener notification and
 * releases both threads, so the next impact starts them afresh.
 */
package com.talvario.drivewell.service.impact;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.appserver.AlertUploadRequest;
import com.talvario.drivewell.service.controller.CmtLocationManager;
import com.talvario.drivewell.service.tag.TagTrip;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.ImpactAlert;
import com.talvario.drivewell.service.types.Locations;
import com.talvario.drivewell.service.types.LogChunk;
import com.talvario.drivewell.service.types.TagImpactData;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ImpactManager {
    private static final String TAG = "ImpactManager";

    /**
     * Message codes handled by ImpactHandler.handleMessage; MSG_STOP_SENDING is also sent from the
     * network thread.
     */
    private static final int MSG_STOP_RECORDING = 1001;
    private static final int MSG_STOP_SENDING = 1002;
    private static final int MSG_SEND_PERIODIC= 1000;
    private static final int MSG_TIMEOUT = 1003;

    /**
     * RECORDING lasts while the impact can still be extended and periodic alerts are built;
     * SENDING lasts from the end of recording until the queue drains or the 10-minute fallback
     * fires.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_SENDING = 2;

    /**
     * Singleton; it keeps the context passed on the first getInstance call.
     */
    private static ImpactManager sInstance;

    private final Context context;
    private final AppConfiguration configuration = AppConfiguration.getConfiguration();
    /**
     * Filled from the handler thread through enqueue, drained by the network thread, and cleared
     * when an impact ends.
     */
    private final LinkedBlockingQueue<ImpactAlert> alertQueue = new LinkedBlockingQueue<>();
    /**
     * Created on the first enqueue, interrupted and set to null in releaseHandler.
     */
    private Thread networkThread;
    /**
     * Both stay null between impacts and are written only under the ImpactManager lock.
     */
    private HandlerThread handlerThread = null;
    private ImpactHandler handler;

    /**
     * Holds one impact's timestamps and the data gathered for it, and is touched only on the
     * handler thread.
     */
    private class PendingImpact {
        PendingImpact(TagTrip tag, TagImpactData data) {
            this.tag = tag;
            this.impactData = data;

            // Every timestamp is moved back by secondsAgo. For example, elapsed 500000 ms with
            // secsAgo 3 gives impactTs 500 - 3 = 497.
            short secsAgo = data.secondsAgo;
            startElapsedMs = SystemClock.elapsedRealtime();
            lastElapsedMs  = startElapsedMs;

            impactTs = startElapsedMs/1000 - secsAgo;
            phoneTs = Clock.now()/1000 - secsAgo;
            feTs = FilterEngineHolder.get(context).getClock()/1000 - secsAgo;
            CLog.di(TAG, "start", "new impact phTs=" + phoneTs + " sec=" + secsAgo +
                    " fe=" + feTs + " ela=" + impactTs + " id=" + data.count);
        }

        private final TagTrip tag;
        private final TagImpactData impactData;
        /**
         * The first alert is held until both feImpactData and a log chunk have arrived, or
         * MSG_TIMEOUT fires.
         */
        boolean firstMessagePending = true;

        final long impactTs;
        final long feTs;
        final long phoneTs;
        private final long startElapsedMs;
        /**
         * Refreshed on each extension and used together with the timer-extension seconds to push
         * back the end of recording.
         */
        private long lastElapsedMs;

        private String feImpactData;
        private final Locations locations = new Locations(5*60*1000);
        private final ArrayList<LogChunk> logChunks = new ArrayList<>();

        short getCount() {
            return impactData.count;
        }

        void updateLastElapsed() {
            lastElapsedMs  = SystemClock.elapsedRealtime();
        }
    }

    // TODO could we not just cancel messages and implement this without an actual handler?
    private class ImpactHandler extends Handler {
        /**
         * Guarded by this handler's monitor because isRecording, addLocation and the network
         * thread read it from other threads.
         */
        private int state = STATE_IDLE;
        /**
         * The impact count of the last alert that fetched the full ticks history.
         */
        private int lastCount = 0;

        private PendingImpact impact;

        ImpactHandler(Looper looper) {
            super(looper);
        }

        synchronized int getState() {
            return state;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires 15 s after an impact starts if the first alert was not built from complete
                // data, and sends whatever has arrived.
                case MSG_TIMEOUT:
                    CLog.w(TAG, "Timed out waiting for feImpactData and log chunks");
                    enqueue(buildAlert());
                    break;
                case MSG_SEND_PERIODIC:
                    enqueue(buildAlert());

                    synchronized (this) {
                        // Periodic alerts repeat every 10 s only while recording; once the chain
                        // stops, the network thread may end the impact.
                        if (state == STATE_RECORDING) {
                            removeMessages(MSG_SEND_PERIODIC);
                            sendEmptyMessageDelayed(MSG_SEND_PERIODIC, 10000);
                        } else {
                            CLog.i(TAG, "Finished creating impact messages");
                        }
                    }
                    break;

                case MSG_STOP_RECORDING:
                    // Only one pending MSG_STOP_RECORDING is kept.
                    removeMessages(MSG_STOP_RECORDING);

                    if (impact != null) {
                        synchronized (this) {
                            if (state != STATE_RECORDING) {
                                CLog.w(TAG, "Received STOP_RECORDING when not recording");
                            }

                            // Extensions are no longer expected, so buildAlert keeps running only
                            // for the periodic message still queued.
                            state = STATE_SENDING;

                            // Make sure we receive message to release the handler if all alerts aren't sent in time.
                            removeMessages(MSG_STOP_SENDING);
                            // Fallback of 600000 ms that ends the impact even if the network
                            // thread never reports an empty queue.
                            sendEmptyMessageDelayed(MSG_STOP_SENDING, 10 * 60000);
                            CLog.i(TAG, "Scheduled STOP_SENDING timeout");
                        }
                        CmtLocationManager.getInstance(context).onEndImpact();
                    } else {
                        CLog.w(TAG, "Received STOP_RECORDING when null impact");
                    }
                    break;

                case MSG_STOP_SENDING:
                    removeMessages(MSG_STOP_SENDING);
                    // A new impact that started after the network thread asked keeps its data.
                    if (getState() == STATE_RECORDING) {
                        break;
                    }

                    // Any alerts still queued are counted for the log and then discarded.
                    int numQueuedAlerts = alertQueue.size();

                    if (numQueuedAlerts == 0) {
                        CLog.i(TAG, "ending impact alert after all messages sent");
                    } else {
                        CLog.w(TAG, "ending impact alert with " + numQueuedAlerts + " messages unsent");
                    }

                    alertQueue.clear();
                    impact = null;
                    synchronized (this) {
                        state = STATE_IDLE;
                    }

                    Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // Runs on this handler's own thread; quitSafely still lets messages that are
                    // already due run.
                    releaseHandler();
                    break;
                default:
                    CLog.w(TAG, "Received unexpected message " + msg.what);
                    break;
            }
        }

        /**
         * Runs on the handler thread. It starts a new impact or extends the current one, then
         * schedules MSG_STOP_RECORDING at the later of two ends, start plus lifespan and last
         * extension plus extension seconds, and moves to RECORDING.
         */
        void startOrExtendImpact(TagTrip tag, TagImpactData data) {

            // TODO sort out nulls

            // Same tag and impact id extends the current impact, anything else starts a new one
            if (impact == null ||
                    !impact.tag.macAddress.equals(tag.macAddress) ||
                    impact.getCount() != data.count) {

                // The previous impact's data is dropped without being sent.
                impact = new PendingImpact(tag,data);

                Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                sendEmptyMessageDelayed(MSG_TIMEOUT, 15000);
                // The first alert of the new impact restarts the periodic chain once it is built.
                removeMessages(MSG_SEND_PERIODIC);

            } else {
                impact.updateLastElapsed();
            }

            // The impact lifespan is added to elapsed milliseconds below; here the same value goes
            // to the location request.
            long delay = configuration.getImpactAlertLifespan();
            CmtLocationManager.getInstance(context).requestLocation(delay);

            // Extend the duration of the impact based on either
            //      the original start time, or
            //      the last time we were told to extend
            long latest = Math.max(impact.startElapsedMs + configuration.getImpactAlertLifespan(),
                                    impact.lastElapsedMs  + configuration.getImpactTimerExtensionSeconds()*1000);
            // Example: start 100000 ms, lifespan 60000, extension 20 s, last extension 150000, now
            // 150000 gives latest max(160000, 170000) = 170000 and a delay of 20000 ms.
            delay = latest - elapsedRealtime();

            // Removing a pending stop lets an impact that arrives during SENDING return the
            // handler to RECORDING.
            removeMessages(MSG_STOP_SENDING);       // in case we're extending
            removeMessages(MSG_STOP_RECORDING);

            sendEmptyMessageDelayed(MSG_STOP_RECORDING, delay);

            synchronized (this) {
                if (state != STATE_RECORDING) {
                    CLog.i(TAG, "startOrExtendImpact: " + stateName(state) + "->" +
                            stateName(STATE_RECORDING) + " id=" + impact.getCount());
                    state = STATE_RECORDING;
                }
            }
        }

        /**
         * Stores the filter-engine JSON and sends the first alert right away if log chunks are
         * already present; otherwise it waits for addTagLogs or the timeout.
         */
        void setFeImpactData(@NonNull String feImpactData) {
            if (impact != null) {
                impact.feImpactData = feImpactData;
                if (impact.firstMessagePending) {
                    if (!impact.logChunks.isEmpty()) {
                        CLog.i(TAG, "setFeImpactData: length=" + feImpactData.length() + " and log chunks ready, sending");
                        enqueue(buildAlert());
                    } else {
                        CLog.i(TAG, "setFeImpactData: log chunks not received yet, waiting");
                    }
                } else {
                    CLog.w(TAG, "setFeImpactData: already sent first message");
                }
            } else {
                CLog.w(TAG, "setFeImpactData: no impact");
            }
        }

        /**
         * Mirror of setFeImpactData. Chunks added after the first alert are kept for the next
         * periodic alert.
         */
        void addTagLogs(@NonNull LogChunk chunk) {
            if (impact != null) {
                impact.logChunks.add(chunk);
                if (impact.firstMessagePending) {
                    if (impact.feImpactData != null) {
                        CLog.i(TAG, "addTagLogs: length=" + chunk.getData().length + " and feImpactData ready, sending");
                        enqueue(buildAlert());
                    } else {
                        CLog.i(TAG, "addTagLogs: feImpactData not received yet, waiting");
                    }
                }
            } else {
                CLog.w(TAG, "addTagLog: no impact");
            }
        }
        /**
         * Locations gathered here are moved into the next alert by buildAlert.
         */
        void addLocation(@NonNull Location loc) {
            if (impact != null) {
                impact.locations.add(loc);
            }
            else {
                CLog.w(TAG, "addLocation: no impact");
            }
        }

        /**
         * Returns null when no impact is active. The first call builds the full alert with impact
         * data, timestamps and the location manager's locations, cancels the timeout and starts
         * the 10 s periodic chain. Later calls build a short alert from the tag, count and impact
         * time. Each call moves the locations and log chunks gathered so far into the alert, so
         * every alert carries only what arrived since the previous one.
         */
        ImpactAlert buildAlert() {
            ImpactAlert ia;

            if (impact == null) {
                return null;
            }

            if (impact.firstMessagePending) {
                ia = new ImpactAlert(impact.tag,impact.impactData,impact.impactTs,impact.phoneTs,impact.feTs,context);
                // Takes the locations the location manager has already collected, in addition to
                // the impact's own locations added further down.
                ia.addLocations(CmtLocationManager.getInstance(context).getLocations().get());

                removeMessages(MSG_TIMEOUT);
                removeMessages(MSG_SEND_PERIODIC);
                // The periodic chain starts from the first alert, whether it was triggered by
                // complete data or by the timeout.
                sendEmptyMessageDelayed(MSG_SEND_PERIODIC,10000);
                impact.firstMessagePending = false;
            } else {
                ia = new ImpactAlert(impact.tag, impact.getCount(), impact.impactTs);
            }

            if (impact.feImpactData != null) {
                try {
                    // The JSON is parsed with the service's Gson into an ImpactAlert and merged
                    // in. A parse failure is only logged, and the data is cleared either way.
                    com.talvario.drivewell.service.types.ImpactAlert feImpactAlert = CmtService.getGson().fromJson(impact.feImpactData, com.talvario.drivewell.service.types.ImpactAlert.class);
                    ia.updateWithFeData(feImpactAlert);
                } catch (Exception e) {
                    CLog.e(TAG, "Failed to deserialize impact data", e);
                }

                // We only need to send this data once
                impact.feImpactData = null;
            }

            // The list of log chunks is copied before it is cleared, so the alert keeps its own
            // chunks.
            ia.addLocations(impact.locations.get());
            impact.locations.size();
            impact.locations.clear();

            ia.setTagLog(new ArrayList<>(impact.logChunks));
            impact.logChunks.size();
            impact.logChunks.clear();

            // In ticks mode, the first alert for a given impact count gets the full history and
            // later alerts for the same count get only the update.
            if(configuration.getImpactAlertReportTicksMode()) {
                if(lastCount != impact.getCount()) {
                    lastCount = impact.getCount();
                    ia.ticks = FilterEngineHolder.get(context).retrieveTicksHistory();
                    CLog.i(TAG, "Retrieve ticks... " + ia.ticks.length() + " bytes: " + ia.ticks.substring(0, Math.min(20, ia.ticks.length())));
                } else {
                    ia.ticks = FilterEngineHolder.get(context).updateTicksHistory();
                    CLog.i(TAG, "Update ticks... " + ia.ticks.length() + " bytes: " + ia.ticks.substring(0, Math.min(20, ia.ticks.length())));
                }
            }

            return ia;
        }

        /**
         * Used only in log messages.
         */
        String stateName(int state) {
            switch (state) {
                case STATE_IDLE:
                    return "IDLE";
                case STATE_RECORDING:
                    return "RECORDING";
                case STATE_SENDING:
                    return "SENDING";
            }
            return "UNKNOWN";
        }
    }

    private ImpactManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ImpactManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImpactManager(context);
        }
        return sInstance;
    }

    /**
     * Creates the handler thread on the first impact after a release and posts the start or
     * extension to it, so every impact change runs in order on that thread.
     */
    public synchronized void onImpact(final TagTrip tag, final TagImpactData impactData) {
        if (handler == null) {
            handlerThread = new HandlerThread("ImpactProcessor");
            handlerThread.start();

            Looper threadLooper = handlerThread.getLooper();
            handler = new ImpactHandler(threadLooper);
        }


        // The runnable keeps the handler it was posted to: if that handler is released before it
        // runs, the impact starts again on a new one.
        final ImpactHandler posted = handler;
        posted.post(new Runnable() {
            @Override
            public void run() {
                if (posted == handler) posted.startOrExtendImpact(tag,impactData);
                else onImpact(tag, impactData);
            }
        });
    }

    /**
     * A missing handler counts as idle. Callers get a snapshot that may change as soon as the lock
     * is released.
     */
    public synchronized boolean isRecording() {
        int state = (handler != null) ?  handler.getState() : STATE_IDLE;
        return (state == STATE_RECORDING);
    }

    public synchronized boolean isRecordingOrSending() {
        int state = (handler != null) ?  handler.getState() : STATE_IDLE;
        return (state == STATE_RECORDING || state == STATE_SENDING);
    }

    /**
     * Runs on the handler thread; without a handler the data is logged and dropped.
     */
    public synchronized void addFeImpactData(@NonNull final String feImpactData) {
        if (handler != null) {
            final ImpactHandler posted = handler;
            posted.post(new Runnable() {
                @Override
                public void run() {
                    posted.setFeImpactData(feImpactData);
                }
            });
        } else {
            CLog.w(TAG, "addFeImpactData: no handler");
        }
    }

    public synchronized void addTagLog(@NonNull final LogChunk logChunk) {
        if (handler != null) {
            final ImpactHandler posted = handler;
            posted.post(new Runnable() {
                @Override
                public void run() {
                    posted.addTagLogs(logChunk);
                }
            });
        } else {
            CLog.w(TAG, "addTagLog: no handler");
        }
    }

    /**
     * Locations are forwarded only while recording, checked at call time; once SENDING starts they
     * are ignored.
     */
    public synchronized void addLocation(@NonNull final Location loc) {
        if (handler != null && handler.getState() == STATE_RECORDING) {
            final ImpactHandler posted = handler;
            posted.post(new Runnable() {
                @Override
                public void run() {
                    posted.addLocation(loc);
                }
            });
        }
    }

    /**
     * Nulling the handler makes the next onImpact create a new thread. Interrupting the network
     * thread ends its loop, and the next enqueue starts a fresh one.
     */
    private synchronized void releaseHandler() {
        // Do safe release instead of quitting (which would immediately terminate any queued messages)
        handlerThread.quitSafely();
        handlerThread = null;
        handler = null;

        if (networkThread != null) {
            networkThread.interrupt();
            networkThread = null;
        }
    }

    /**
     * Same clock as PendingImpact's elapsed times, so the delay in startOrExtendImpact is a plain
     * difference.
     */
    private long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Starts the network thread on first use.
     */
    private void enqueue(ImpactAlert impactAlert) {
        alertQueue.add(impactAlert);

        // Started lazily and only from the handler thread. It lives until releaseHandler
        // interrupts it.
        if (networkThread == null) {
            CLog.i(TAG, "Starting NetworkThreadRunnable");
            networkThread = new Thread(new NetworkRunnable(), "NetworkThreadRunnable");
            networkThread.start();
        }
    }

    /**
     * Uploads alerts one at a time in queue order and signals the handler when everything is sent.
     */
    private class NetworkRunnable implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks while the queue is empty; an interrupt here throws and ends the
                    // thread.
                    ImpactAlert alert = alertQueue.take();
                    postAlertWithRetry(alert);

                    // Thread.interrupted clears the flag, so an interrupt that arrives during an
                    // upload ends the loop here.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // Once no alert is queued or still to be built, the handler is asked to end
                    // the impact. The thread stays, for a new impact that comes meanwhile, until
                    // releaseHandler interrupts it.
                    ImpactHandler current;
                    synchronized (ImpactManager.this) {
                        current = handler;
                    }
                    // A pending MSG_SEND_PERIODIC means another alert is still to be built, so the
                    // impact must not end yet.
                    if (alertQueue.isEmpty() && current != null && current.getState() == STATE_SENDING
                            && !current.hasMessages(MSG_SEND_PERIODIC)) {
                        current.sendEmptyMessage(MSG_STOP_SENDING);
                    }
                }
            } catch (InterruptedException e) {
            }

            CLog.i(TAG, "NetworkThreadRunnable exit");
        }
    }

    /**
     * Retries every 5 s until the upload succeeds. Example: a 503 response sleeps and tries again,
     * while a 404 drops the alert. An interrupt during the sleep propagates and stops the network
     * thread.
     */
    private void postAlertWithRetry(ImpactAlert ia) throws InterruptedException {
        NetworkResultStatus nrs = NetworkResultStatus.NETWORK_FAILURE;
        while (nrs != NetworkResultStatus.SUCCESS) {
            AlertUploadRequest request = new AlertUploadRequest(context, ia);
            // A new request and a fresh tag time delta are made for each attempt.
            ia.updateTagTimeDelta();

            nrs = request.makeRequest();

            if (nrs != NetworkResultStatus.SUCCESS) {
                // Move on to next message only if it was a client error (4xx)
                if (request.getCode() >= 400 && request.getCode() < 500) {
                    CLog.w(TAG, "server rejected impact, code=" + request.getCode() + ia);
                    break;
                }

                CLog.i(TAG, "post impact failed, sleeping");

                Thread.sleep(5000); // TODO parametrize
            } else {
                CLog.i(TAG, "post message OK " + ia);
            }
        }
    }
}
