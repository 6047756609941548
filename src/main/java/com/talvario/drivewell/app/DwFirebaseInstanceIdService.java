/*
 * Stores the Firebase instance-ID token in AppPrefs under FIREBASE_TOKEN each time Firebase
 * refreshes it, so other code can read the latest token.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DwFirebaseInstanceIdService extends FirebaseInstanceIdService {

    public static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    String TAG = DwFirebaseInstanceIdService.class.getSimpleName();

    /**
     * Called when the InstanceID token is updated; stores the new token.
     */
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only a shortened form of the token is logged.
        CLog.i(TAG, "onFirebaseTokenRefresh " + StringUtils.getShortenedString(token));
        // apply writes asynchronously, and a null token removes the key.
        AppPrefs.get(this).edit().putString(FIREBASE_TOKEN, token).apply();
    }
}
