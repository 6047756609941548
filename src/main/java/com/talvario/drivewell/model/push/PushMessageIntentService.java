/*
 * Handles Firebase data messages, using the collapse key to choose the action. Four keys start
 * background work without a notification: live location tracking, log upload, fleet schedule
 * fetch, and switching on the foreground-service preference. Any other message becomes a
 * PushMessage whose note id follows the collapse key or target view, and it is posted through the
 * subclass's NotificationHelper. A new-results push also schedules FetchNewResultsJobService.
 * Subclasses map the target view and supply the helper.
 */
package com.talvario.drivewell.model.push;

import android.content.Context;

import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.fleet.FleetScheduleJobService;
import com.talvario.drivewell.service.livetracking.LiveTracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

abstract public class PushMessageIntentService extends FirebaseMessagingService {


    public static final String TAG = "PushMessageIntentService";

    /**
     * Collapse keys sent with data messages: the first four start work, the last four choose a
     * note id.
     */
    static final String PUSH_MESSAGE_REQUEST_LOCATION = "REQUEST_LOCATION";
    static final String PUSH_UPLOAD_DEVICE_LOGS = "UPLOAD_DEVICE_LOGS";
    static final String PUSH_REQUEST_SCHEDULE = "REQUEST_SCHEDULE";
    static final String PUSH_ENABLE_FOREGROUND_SERVICE = "ENABLE_FOREGROUND_SERVICE";
    static final String PUSH_MESSAGE_NEW_RESULTS = "NEW_RESULTS";
    static final String PUSH_MESSAGE_NEW_FRIENDS = "NEW_FRIENDS";
    static final String PUSH_MESSAGE_NEW_FRIEND_REQUEST = "NEW_FRIEND_REQUESTS";
    static final String PUSH_MESSAGE_NEW_FRIEND_MESSAGES = "NEW_FRIEND_MESSAGES";

    static final int JOB_DOWNLOAD_NEW_RESULTS = 6224021;
    static final int JOB_DOWNLOAD_TARGET_VIEW = 6224022;
    NotificationHelper mNotifier;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String collapseKey = message.getCollapseKey();
        String targetView = data.get("target_view");
        String targetUrl = data.get("target_url");
        String customText = data.get("custom_text");
        for (String key : data.keySet()) {
        }
        // A message with no collapse key, target view or custom text has nothing to act on; a
        // target_url alone does not count.
        if (collapseKey == null && targetView == null && customText == null) {
            CLog.w(TAG, "unexpected message: collapseKey=" + collapseKey + " targetView=" + targetView + " customText= message=" + message);
            return;
        }
        if (PUSH_MESSAGE_REQUEST_LOCATION.equals(collapseKey)) {
            String mac = data.get("request_location");
            // Missing or non-numeric values fall back to 10 for frequency and 3*60 = 180 for
            // duration.
            int frequency = getInt(data, "frequency", 10);
            int duration = getInt(data, "duration", 3*60);
            CLog.i(TAG, "PUSH_MESSAGE_REQUEST_LOCATION mac=" + mac + " frequency=" + frequency + " duration=" + duration);
            LiveTracker.get(this).onPushMessage(frequency, duration, mac);
        } else if (PUSH_UPLOAD_DEVICE_LOGS.equals(collapseKey)) {
            CLog.i(TAG, "Push request: upload device logs");
            CLog.rotate(true);
        } else if (PUSH_REQUEST_SCHEDULE.equals(collapseKey)) {
            CLog.i(TAG, "Push request: request schedule");
            FleetScheduleJobService.fetch(this);
        } else if (PUSH_ENABLE_FOREGROUND_SERVICE.equals(collapseKey)) {
            CLog.i(TAG, "Push request: enable foreground service");
            AppConfiguration config = AppConfiguration.getConfiguration(this);
            config.setUserPreferenceForServiceForeground(true);
        } else {
            // A helper is built for each message that may notify and is kept in mNotifier.
            mNotifier = getNotificationHelper(this);
            // -1 when absent or unparsable, which NotificationHelper treats as no friend.
            int targetFriendId = getInt(data, "target_friend_id", -1);
            // getTargetView maps the raw value before it is stored, but the ACHIEVEMENTS and
            // FBCONNECT checks below test the raw value, not the mapped one.
            PushMessage pushMessage = new PushMessage(getTargetView(targetView), targetUrl, customText, targetFriendId, 0);
            if (PUSH_MESSAGE_NEW_FRIEND_REQUEST.equals(collapseKey)) {
                pushMessage.noteId = PushMessage.NOTE_ID_FRIEND_REQUESTS;
            } else if (PUSH_MESSAGE_NEW_FRIEND_MESSAGES.equals(collapseKey)) {
                pushMessage.noteId = PushMessage.NOTE_ID_FRIEND_MESSAGES;
            } else if (PUSH_MESSAGE_NEW_FRIENDS.equals(collapseKey)) {
                pushMessage.noteId = PushMessage.NOTE_ID_NEW_FRIENDS;
            } else if (PUSH_MESSAGE_NEW_RESULTS.equals(collapseKey)) {
                pushMessage.noteId = PushMessage.NOTE_ID_NEW_RESULTS;
                // The notification is still posted below, while the job fetches the results.
                FetchNewResultsJobService.schedule(this);
            } else if (targetView != null && targetView.equals("ACHIEVEMENTS")) {
                pushMessage.noteId = PushMessage.NOTE_ID_NEW_ACHIEVEMENTS;
            } else if (targetView != null && targetView.equals("FBCONNECT")) {
                pushMessage.noteId = PushMessage.NOTE_ID_FB_CONNECT;
            } else if ((targetView == null) && (customText == null)) {
                // eat it, no note
                CLog.w(TAG, "Received a push with content that this app does not know how to handle: targetView=" + targetView + " targetUrl=" + targetUrl + " customText=" + customText);
                // Reached only when nothing matched and there is neither target view nor text, so
                // a push carrying just a URL is dropped. One with text or an unknown view falls
                // through with note id 0 and gets a random id.
                return;
            }
            mNotifier.postNotification(pushMessage, null);
        }
    }

    /**
     * Returns def when the key is absent or its value is not a decimal integer: "abc" logs a
     * warning and gives def. A null value also makes parseInt throw NumberFormatException, so def
     * is returned.
     */
    int getInt(Map<String, String> data, String key, int def) {
        if (data.containsKey(key)) {
            try {
                return Integer.parseInt(data.get(key));
            } catch (NumberFormatException e) {
                CLog.w(TAG, "Failed to parse " + key);
            }
        }
        return def;
    }

    public abstract String getTargetView(String targetView);
    public abstract NotificationHelper getNotificationHelper(Context context);
}
