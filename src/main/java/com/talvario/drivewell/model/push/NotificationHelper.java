/*
 * Builds and posts app notifications whose tap opens either a web link or the main activity, with
 * extras that pick a screen or a friend. Subclasses supply the title, icon, channel name, main
 * activity class and channel setup. Both public postNotification methods turn their input into a
 * target Intent and pass it to the private one. That method builds the notification, wraps the
 * intent in a back stack under the main activity, and posts it under the note id.
 */
package com.talvario.drivewell.model.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Random;

/**
 * This class is responsible for constructing a notification and displaying it to a user on their
 * android mobile device.
 */
public abstract class NotificationHelper {
    /**
     * Holds the application context, so the helper does not keep the caller's activity or service
     * reachable.
     */
    final Context mContext;

    Random random;
    /**
     * True from API 16, where long texts get the big-text style.
     */
    final boolean useExpandedText;

    final NotificationManager mNotificationManager;

    private static final String TAG = "ContextOnlyNotificationHelper";
    public NotificationHelper(Context c) {
        mContext = c.getApplicationContext();
        random = new Random();
        mNotificationManager = (NotificationManager) c.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 16) {
            useExpandedText = true;
        } else {
            useExpandedText = false;
        }
       // Channels exist only from API 26. setupNotificationChannel runs inside this constructor,
       // before subclass field initialisers, so it must not rely on subclass fields.
       if (Build.VERSION.SDK_INT >= 26) {
            setupNotificationChannel();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void postNotification(PushMessage pushMessage, NotificationCompat.Action action) {
        Intent targetIntent;
        // A URL opens in a viewer only when no target view is given; if both are set, the target
        // view wins and the URL is dropped.
        if (pushMessage.targetUrl != null && pushMessage.targetView == null) {
            targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushMessage.targetUrl));
        } else {
            targetIntent = new Intent(mContext.getApplicationContext(), getMainActivityClass());
            if (pushMessage.noteId == PushMessage.NOTE_ID_FB_CONNECT) {
                targetIntent.putExtra(PushMessage.NOTIFICATIION_OPEN_FB_DIALOG, true);
            }
            if (pushMessage.targetView != null) {
                targetIntent.putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", pushMessage.targetView);
            }
            final int targetFriendId = pushMessage.targetFriendId;
            // Ids at or below zero, such as the -1 that PushMessageIntentService uses when the id
            // is missing, add no extra.
            if (targetFriendId > 0) {
                targetIntent.putExtra(PushMessage.NOTIFICATION_TARGET_FRIEND_ID, targetFriendId);
            }
        }
        postNotification(pushMessage.customText, targetIntent, pushMessage.noteId, action);
    }

    /**
     * Opens the main activity, switching to the named screen only when target is not null.
     */
    public void postNotification(final String text, final String target, final int noteId, NotificationCompat.Action action) {
        Intent targetIntent = new Intent(mContext.getApplicationContext(), getMainActivityClass());
        if (target != null) {
            targetIntent.putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", target);
        }
        postNotification(text, targetIntent, noteId, action);
    }

    private void postNotification(final String text, Intent targetIntent, int noteId, NotificationCompat.Action action) {
        // The channel name is passed as the builder's channel id, so it must match the id used in
        // setupNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getNotificationChannelName())
                .setContentTitle(getContentTitle())
                .setSmallIcon(getIcon());

        if (action != null) {
            builder.addAction(action);
        }

        if (text != null && !text.isEmpty()) {
            // Only texts longer than 20 characters expand: a 25-character text gets the big-text
            // style, a 20-character one shows just the content line.
            if (useExpandedText && text.length() > 20) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(text);
                builder.setStyle(bigTextStyle);
            }
            builder.setContentText(text);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Puts the main activity's declared parent activities under the target intent, so Back
        // from the opened screen goes up through the app.
        stackBuilder.addParentStack(getMainActivityClass());
        stackBuilder.addNextIntent(targetIntent);

        // Id 0 means no fixed id, so a random one is drawn and the note stacks beside others. A
        // fixed id replaces an earlier note posted with the same id.
        if (noteId==0) noteId = random.nextInt();
        // Each notification id uses its own request code, so the pending intents of different
        // notifications keep their own extras.
        PendingIntent onClick = stackBuilder.getPendingIntent(noteId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(onClick);
        Notification notification = builder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(noteId, notification);
    }

    public void cancelNotification(int noteId) {
        mNotificationManager.cancel(noteId);
    }

    public void cancelNotificationsOnAppForegrounding() {
        // Clears only the ids in INFO_NOTE_LIST; the Facebook-connect note and randomly numbered
        // notes stay.
        for (int noteid : PushMessage.INFO_NOTE_LIST) {
            mNotificationManager.cancel(noteid);
        }
    }

    public abstract String getContentTitle();
    public abstract int getIcon();
    public abstract String getNotificationChannelName();
    public abstract Class <? extends Activity> getMainActivityClass();
    public abstract void setupNotificationChannel();
}
