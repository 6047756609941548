/*
 * Posts the device's position for live tracking, once or as a countdown of repeats run through a
 * caller's Handler. Push messages and trip events set up messages whose arg1 holds the posts left,
 * arg2 the gap in seconds and obj the normalized id. The continue methods read that layout, post
 * once in the background and re-send themselves until the count or the drive ends. Each post
 * builds its payload from the newest row of pending_drives. When the server error looks
 * recoverable, it hands off to a one-shot LiveTrackingJobService job, guarded by that service's
 * static scheduled flag.
 */
package com.talvario.drivewell.service.livetracking;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.LocationUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.appserver.LiveTrackingRequest;
import com.talvario.drivewell.service.controller.CmtLocationManager;
import com.talvario.drivewell.service.tuple.Location;
import com.talvario.drivewell.service.types.LiveTracking;
import com.talvario.drivewell.service.types.LiveTrackingLocation;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Locale;

/**
 * Posts the device's location for live tracking in response to push messages and trip events.
 */
public class LiveTracker {
    private static final String TAG = "LiveTracker";
    /**
     * Single instance for the process, created lazily under get's class lock.
     */
    private static LiveTracker sLiveTracker;
    private final Context mContext;

    /**
     * Id meaning any drive of this device rather than one MAC address; normalize maps null and any
     * casing of it to this value.
     */
    static final private String DRIVER = "driver";
    /**
     * What codes for the two countdowns; deregisterDevice removes pending messages by these codes.
     */
    static final private int MSG_POST_LOCATION = 9013;
    static final private int MSG_POST_LOCATION_REPEATING = 9014;

    public static synchronized LiveTracker get(@NonNull Context context) {
        if (sLiveTracker == null) {
            sLiveTracker = new LiveTracker(context);
        }
        return sLiveTracker;
    }

    private LiveTracker(@NonNull Context context) {
        // Keeps the application context so the singleton does not hold an Activity or Service
        // alive.
        mContext = context.getApplicationContext();
    }

    public void onPushMessage(int frequencyS, int secondsRemaining, String mac) {
        final boolean inDrive = TelematicsManager.isInDrive();
        mac = normalize(mac);
        CLog.i(TAG, "onPushMessage inDrive=" + inDrive + " mac=" + mac);
        // A location is posted right away in every case, so a push always yields at least one post
        // even when no drive is running.
        onTripEnd(mac);
        if (inDrive) {
            Intent intent = new Intent("com.talvario.action.ACTION_LIVE_TRACKING_START");
            intent.putExtra("frequency", frequencyS);
            intent.putExtra("MAC", mac);
            // Number of posts spread over the remaining time, e.g. 300 s at every 30 s gives 10,
            // with integer division dropping any remainder; a zero or negative frequency falls
            // back to a single post.
            intent.putExtra("count", frequencyS > 0 ? secondsRemaining/frequencyS : 1);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Starting count for automatic posting, so in practice posting stops when the drive ends
     * rather than when the count runs out.
     */
    static final private int REMAINING_COUNT = Integer.MAX_VALUE;

    public void startAutomaticallyPostingLocation(Handler handler, long frequencyS, String driveId) {
        Message update = new Message();
        update.what = MSG_POST_LOCATION_REPEATING;
        update.arg1 = REMAINING_COUNT;
        // Frequency is narrowed to int to fit arg2; continueAutoPostingLocation multiplies it back
        // to milliseconds as a long.
        update.arg2 = (int)frequencyS;
        driveId = normalize(driveId);
        update.obj = driveId;
        // Sent without delay, so the first automatic post happens at once and later ones every
        // frequencyS seconds.
        handler.sendMessage(update);
    }

    static final private int ONE_MINUTE_DELAY = 60 * 1000;
    static final private int ONE_TIME_AFTER_TRIP_START_DELAY = 10;

    /**
     * post location one time roughly one minute after the trip has started
     */
    public void onTripStartPostLocationOnce(Handler handler, String driveId) {
        Message update = new Message();
        update.what = MSG_POST_LOCATION_REPEATING;
        update.arg1 = 0; //count down, 0 is last time
        update.arg2 = ONE_TIME_AFTER_TRIP_START_DELAY; //frequency
        driveId = normalize(driveId);
        update.obj = driveId;
        // With arg1 0, continueAutoPostingLocation posts once, lowers the count to -1 and stops,
        // so arg2 is never used as a delay here.
        handler.sendMessageDelayed(update, ONE_MINUTE_DELAY);
    }

    public void sendFirstMessage(Handler handler, Intent intent) {
        Message msg = new Message();
        msg.what = MSG_POST_LOCATION;
        msg.arg1 = intent.getIntExtra("count", 1); //default, only once
        msg.arg2 = intent.getIntExtra("frequency", 10); //default, 10s
        msg.obj = intent.getStringExtra("MAC");
        // The first post waits one full interval; the frequency is multiplied as a long so large
        // values do not overflow int milliseconds.
        handler.sendMessageDelayed(msg, intent.getIntExtra("frequency", 10) * 1000L);
    }

    /**
     * One push countdown step, where arg1 is the number of posts still owed including this one:
     * arg1 3 posts now and re-queues with 2, then 1, and the step that receives 1 posts and stops,
     * three posts in all.
     */
    public void continueHandlingPushLocationRequest(Handler handler, Message msg) {
        String mac = (String)msg.obj;
        int remaining = msg.arg1;
        --remaining;
        new PostLocationTask(mac).execute();
        if (remaining <= 0) {
            CLog.i(TAG, "Live Tracking finished " + mac);
        } else {
            Message msg2 = new Message();
            msg2.what = MSG_POST_LOCATION;
            msg2.arg1 = remaining;
            msg2.arg2 = msg.arg2;
            msg2.obj = msg.obj;
            handler.sendMessageDelayed(msg2, msg.arg2 * 1000L);
        }
    }

    /**
     * One automatic step: it posts every time it runs, then re-queues only while a drive is still
     * in progress and the lowered count is not negative, so arg1 0 means one last post.
     */
    public void continueAutoPostingLocation(Handler handler, Message msg) {
        String mac = (String)msg.obj;
        int remaining = msg.arg1;
        --remaining;
        boolean inDrive = TelematicsManager.isInDrive();
        new PostLocationTask(mac).execute();
        if (inDrive && remaining >= 0) {
            Message msg2 = new Message();
            msg2.what = MSG_POST_LOCATION_REPEATING;
            msg2.arg1 = remaining;
            msg2.arg2 = msg.arg2;
            msg2.obj = msg.obj;
            handler.sendMessageDelayed(msg2, msg.arg2 * 1000L);
        }
    }

    /**
     * Only drops messages still waiting in the handler; a PostLocationTask already started still
     * finishes and may still schedule a retry job.
     */
    public void deregisterDevice(Handler handler) {
        handler.removeMessages(MSG_POST_LOCATION_REPEATING);
        handler.removeMessages(MSG_POST_LOCATION);
    }

    /**
     * posts the latest location when a trip has ended
     */
    public void onTripEnd(String driveId) {
        CLog.i(TAG, "onTripEnd");
        // The id is passed unchanged; getLocationRequest normalizes it only to choose between the
        // driver and MAC queries.
        new PostLocationTask(driveId).execute(); //simply send a single, last location.
    }

    private void sendMessageLater(String driveId) {
        // The flag is static in LiveTrackingJobService and cleared when its job starts, so
        // repeated failures before then schedule only one job.
        if (LiveTrackingJobService.isScheduled()) {
            CLog.di(TAG, "sendMessageLater", "already scheduled");
            return;
        }
        CLog.di(TAG, "sendMessageLater", "scheduling");

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(mContext);
        driveId = normalize(driveId);
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("MAC", driveId);

        // mustSchedule throws rather than returning a result code if the dispatcher cannot
        // schedule; the fixed tag with replace-current makes a new job replace any pending one.
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(LiveTrackingJobService.class)
                // uniquely identifies the job
                .setTag("LiveTracker")
                .setRecurring(false)
                .setLifetime(2)
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(new int[]{2})
                // extras read by LiveTrackingJobService
                .setExtras(myExtrasBundle)
                .build());

        // Set only after mustSchedule returns, so a failed schedule leaves the flag clear.
        LiveTrackingJobService.setScheduled(true);
    }

    /**
     * Maps null and any casing of "driver" to the driver tag and lowercases every other id with a
     * fixed locale so the result does not depend on the device language, e.g. "AA:BB:CC" becomes
     * "aa:bb:cc".
     */
    static String normalize(String driveId) {
        if (driveId == null || DRIVER.equals(driveId.toLowerCase(Locale.US))) {
            driveId = DRIVER;
        } else {
            driveId = driveId.toLowerCase(Locale.US);
        }
        return driveId;
    }

    static final private String Q_TABLE = "pending_drives";
    static final private String Q_DRIVE_END_LAT = "end_lat";
    static final private String Q_DRIVE_END_LON = "end_lon";
    static final private String Q_LAST_UPDATE_TS = "last_update_ts";
    static final private String Q_DRIVE_MAIN = "drive_id";
    static final private String Q_TRIP_ID = "tag_trip_number";
    static final private String Q_DRIVE_ID = "tag_mac_address";
    static final private String Q_CONNECTIONS_COUNT = "tag_connection_count";
    /**
     * Read back by position in getLocationRequest: 0 drive id, 1 and 2 end coordinates, 3
     * timestamp, 4 trip number, 5 connection count; reordering breaks those reads.
     */
    static final private String COLUMNS[] = new String[] {Q_DRIVE_MAIN, Q_DRIVE_END_LAT, Q_DRIVE_END_LON,
                                                          Q_LAST_UPDATE_TS, Q_TRIP_ID, Q_CONNECTIONS_COUNT};

    /**
     * builds a live tracking request from the most recent pending drive, for the given MAC address
     * or for any drive when it normalizes to the driver tag
     */
    static LiveTracking getLocationRequest(@NonNull Context context, String driveId) {
        LiveTracking request = null;
        Cursor cursor = null;
        try {
            // The driver tag drops the where clause, so the newest pending drive of any MAC
            // address is taken; otherwise the selection uses driveId exactly as passed, not its
            // normalized form.
            final boolean isDriver = DRIVER.equals(normalize(driveId));
            // Ordering by start_ts descending with limit 1 returns at most the newest matching
            // row.
            cursor = DriveDb.get(context).getDb().query(Q_TABLE, COLUMNS,
                    isDriver?null:(Q_DRIVE_ID + "=?"), isDriver?null:(new String[] {driveId}),
                    null, null, "start_ts desc", "1");
            // With no matching drive, the request carries no drive id and the current user
            // location, which may be null; a MAC request also gets connection count -1.
            if (cursor.getCount() == 0) {
                CLog.w(TAG, "no trip found " + driveId);
                Location location = LocationUtils.getUserLocation(context);
                LiveTrackingLocation loc = null;
                if (location != null) {
                    loc = new LiveTrackingLocation(location);
                }
                if (isDriver) {
                    request = new LiveTracking(null, loc, false);
                } else {
                    request = new LiveTracking(null, loc, driveId, -1, false);
                }
                // Returning here still runs the finally block, which closes the cursor.
                return request;
            }
            cursor.moveToNext();
            String driveIdMain = cursor.getString(0);
            float latitude = (float)cursor.getDouble(1);
            float longitude = (float)cursor.getDouble(2);
            long ts = cursor.getLong(3);
            int trip = cursor.getInt(4);
            int connectionCount = cursor.getInt(5);

            // Live position: the location manager's last fix, else the user location, and either
            // may be null.
            Location center = CmtLocationManager.getInstance(context).getLastLocation();
            if (center == null) {
                center = LocationUtils.getUserLocation(context);
            }
            final boolean inDrive = TelematicsManager.isInDrive();
            LiveTrackingLocation loc;
            // During a drive, or when the stored end point is exactly 0,0, the live position is
            // used; otherwise it is the stored end point with its timestamp, e.g. a finished drive
            // ending at 51.5,-0.1 reports that point even if the phone has moved since.
            if (inDrive || (latitude == 0.0 && longitude == 0.0)) {
                if (center != null) {
                    loc = new LiveTrackingLocation(center);
                } else {
                    loc = new LiveTrackingLocation(latitude, longitude, ts);
                }
            } else {
                loc = new LiveTrackingLocation(latitude, longitude, ts);
            }
            if (isDriver) {
                request = new LiveTracking(driveIdMain, loc, inDrive);
            } else {
                request = new LiveTracking(driveIdMain, loc, driveId, connectionCount, inDrive);
            }

        } catch(Exception e) {
            CLog.e(TAG, "getLocationRequest", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return request;
    }

    /**
     * Runs one post off the main thread; its Boolean result means a retry is wanted, not success.
     */
    private class PostLocationTask extends AsyncTask<Void, Void, Boolean> {
        private final String driveId;

        private PostLocationTask(String driveId) {
            this.driveId = driveId;
        }

        @Override
        protected Boolean doInBackground(Void ... arg0) {
            Boolean result = false;
            // The database query and the network call both run here on the background thread.
            LiveTracking locationRequest = getLocationRequest(mContext, driveId);
            if (locationRequest != null) {
                LiveTrackingRequest request = new LiveTrackingRequest(mContext, locationRequest);
                NetworkResultStatus nrs = request.makeRequest();
                // Success and 4xx responses both end without retry; only other codes or failures
                // return true and lead to a retry job.
                if (nrs == NetworkResultStatus.SUCCESS) {
                    CLog.i(TAG, "posted OK " + locationRequest);
                } else if (request.getCode() >= 400 && request.getCode() < 500){
                    CLog.w(TAG, "post rejected");
                } else {
                    //error, might be recoverable, try again
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean xIsNetworkException) {
            // Runs on the main thread after the post completes.
            scheduleRetry(xIsNetworkException);
        }

        protected void scheduleRetry(Boolean xIsNetworkException) {
            if (xIsNetworkException) {
                sendMessageLater(driveId);
            }
        }
    }

}
