/*
 * Stand-in for the Facebook SDK (a sign-in service, which is not rebuilt here): there are no
 * Facebook accounts, so sign-in never completes and no token exists.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

/** App events are not sent anywhere. */
public class AppEventsLogger {
    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
