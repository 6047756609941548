/*
 * Lazily builds one FirebaseJobDispatcher backed by GooglePlayDriver and shares it under the class
 * lock, plus a window of three to six hours for infrequent jobs.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

public class FirebaseJobSchedulerUtils {

    private static FirebaseJobDispatcher sDispatcher;

    /**
     * Values are in seconds: 10800 and 21600.
     */
    public static final int INFREQUENT_JOB_WINDOW_START = 3600 * 3;
    public static final int INFREQUENT_JOB_WINDOW_END = 3600 * 6;

    /**
     * note: this is protected by a lock.
     */
    public static synchronized FirebaseJobDispatcher get(Context context) {
        if (sDispatcher == null) {
            // Only the first caller's context builds the driver.
            sDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }
        return sDispatcher;
    }
}
