/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging), a Google push service that
 * cannot be reached here. A push arrives as an intent with the action
 * com.google.firebase.MESSAGING_EVENT whose extras carry the message, as FCM delivers it:
 * "collapse_key", "from", "google.message_id" and the data pairs.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
