/*
 * Keeps the signed-in user's session state in shared preferences: a session ID, and the profile's
 * start-recording and expiration timestamps that decide isUserActive. On API 23 and up the session
 * ID is stored encrypted through the Keystore helper, with a plain-text fallback. One instance is
 * created lazily by get, and its fields are fixed at construction. refreshSessionId posts an auth
 * code through the PassThruRequester; when the response arrives, the new session ID is stored with
 * setSessionId before the response is passed to the caller's observer. deauthorize wipes stored
 * preferences and service state but carries over the API key, endpoint, release mode and component
 * settings.
 */
package com.talvario.drivewell.datamodel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerResponseException;
import com.talvario.drivewell.datamodel.types.Profile;
import com.talvario.drivewell.datamodel.types.RefreshSessionRequest;
import com.talvario.drivewell.datamodel.types.RefreshSessionResponse;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.KeystoreHelper;
import com.talvario.drivewell.service.controller.CmtLocationManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;

/**
 * Holds the user's session ID and profile dates (start recording and expiration).
 */
public class UserManager {
    private static final String TAG = "UserManager";

    private final Context mContext; // application context passed in the constructor
    private final SharedPreferences mPrefs; // shared preferences for the library
    private final Configuration mConfig; // config for the library
    private final PassThruRequester mPt;
    /**
     * Stays null below API 23; every use sits behind the same SDK_INT check, so it is never
     * dereferenced on older devices.
     */
    private final KeystoreHelper mKeystore;

    /**
     * After setSessionId runs, at most one of these two keys holds a value, because each write
     * removes the other key.
     */
    private static final String INTERNAL_ENCRYPTED_SESSION_ID_KEY = "encrypted_session_id";
    private static final String INTERNAL_SESSION_ID_KEY = "session_id"; // for backward compatibility
    /**
     * Both dates are stored as epoch-millisecond longs, and 0 or absent means the date was never
     * set.
     */
    private final String EXPIRATION_KEY= "com.talvario.drivewell.PROFILE_EXPIRATION_TS";
    private final String START_RECORDING_DATE_KEY = "START_RECORDING_DATE_KEY";

    private static UserManager sUserManager = null;

    /**
     * Guards refreshSessionId against overlapping requests. It is set under the instance lock when
     * a request starts and cleared only in the network observer's onError or onComplete.
     */
    private boolean mIsRefreshSessionIdInProcess = false;

    /**
     * @return a singleton instance of the UserManager
     */
    public static synchronized UserManager get(Context context){
        if(sUserManager == null) {
            // The application context is stored rather than the caller's, because the instance
            // lives for the whole process.
            sUserManager = new UserManager(context.getApplicationContext(),
                                           Sp.get(context),
                                           AppConfiguration.getConfiguration(context));
        }
        return sUserManager;
    }

    /**
     * Clears the singleton instance. Only for testing
     */
    protected static synchronized void clearForTesting(){
        sUserManager = null;
    }

    /**
     * @return a singleton instance of the UserManager. Only for testing
     */
    protected static UserManager getForTesting(Context context, SharedPreferences sharedPreferences, Configuration config){
        // Keeps the given context and preferences as they are. Like get, it ignores its arguments
        // once an instance exists, so tests call clearForTesting first.
        if(sUserManager == null) {
            sUserManager = new UserManager(context,
                                           sharedPreferences,
                                           config);
        }
        return sUserManager;
    }

    private UserManager(Context app, SharedPreferences sharedPreferences, Configuration config){
        mContext = app;
        mPrefs = sharedPreferences;
        mConfig = config;
        mPt = new PassThruRequester(app, config);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeystore = KeystoreHelper.get(app);
        } else {
            mKeystore = null;
        }
    }

    public synchronized void deauthorize() {

        // Clear PassThru HTTP cache
        try {
            // A separate requester is built just to clear the HTTP cache, and a failure is only
            // logged so deregistration still continues.
            PassThruRequester pt = new PassThruRequester(mContext, mConfig);
            pt.clearHttpCache();
        } catch(Exception e){
            CLog.e(TAG, "Deregister: failed to clear PassThru HTTP cache", e);
        }

        // capture AppConfiguration customizations (except user ID)
        AppConfiguration appConfiguration = AppConfiguration.getConfiguration(mContext);
        // The values are copied into fields now, before the preferences are cleared and the
        // configuration reinitialized below, so they can be reapplied afterwards through
        // customizeService.
        final ServiceConfiguration serviceConfig = new ServiceConfiguration() {
            final String apiKey = appConfiguration.getApiKey();
            final String endpoint = appConfiguration.getEndpoint();
            final boolean releaseMode = appConfiguration.isReleaseMode();
            final ComponentName tripRecordingService = appConfiguration.getComponentName("TRIP_RECORDING_SERVICE");
            final ComponentName anomalyReceiver = appConfiguration.getComponentName("ANOMALY_RECEIVER");

            @Override
            public String getCmtApiKey() {
                return apiKey;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public boolean isReleaseMode() {
                return releaseMode;
            }

            @Override
            public ComponentName getTripRecordingService() {
                return tripRecordingService;
            }

            @Override
            public ComponentName getAnomalyReceiver() {
                return anomalyReceiver;
            }
        };

        // clear the preferences
        SharedPreferences prefs = Sp.get();
        // Removes every key in these preferences; apply writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        CLog.i(TAG, "deauthorize: shared preferences cleared");

        // reinitialize config
        appConfiguration.reinitialize();

        // customize again
        appConfiguration.customizeService(serviceConfig);
        CLog.i(TAG, "deauthorize: config reinitialized");

        // clear the user info from the config
        appConfiguration.setUserID(null, 0L);

        // close the service
        CmtLocationManager.getInstance(mContext).forceStop();
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // process.
        Intent intent = new Intent("com.talvario.action.SERVICE_DEREGISTER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        CLog.i(TAG, "deauthorize: service cleared");

        // rotate log
        CLog.rotate(true);
    }

    /**
     * A null profile changes nothing. Otherwise the caller's editor is passed on, which leaves
     * applying it to the caller when non-null.
     */
    public synchronized void set(Profile profile, SharedPreferences.Editor editor) {
        if(profile == null)
            return;
        set(profile.startRecordingDate, profile.expirationDate, editor);
    }

    /**
     * @return true if the trial has not expired and the start recording date has passed
     */
    public boolean isUserActive(){
        // A user with no expiration gets Integer.MAX_VALUE days and so passes the first check;
        // both conditions must hold.
        return getDaysRemainingInTrial() > 0 && isAfterStartRecordingDate();
    }

    /**
     *  @return true is profile is not set or is after the start recording date
     * */

    public boolean isAfterStartRecordingDate() {
        long startRecordingTime = mPrefs.getLong(START_RECORDING_DATE_KEY, 0);
        // A date that is unset (0) or not positive counts as already passed, so a user without a
        // profile is not held back.
        if(startRecordingTime <= 0){
            return true;
        }
        return startRecordingTime < System.currentTimeMillis();

    }

    /**
     * @return the number of days until the profile expiration date, or Integer.MAX_VALUE if no expiration date is set
     */
    public int getDaysRemainingInTrial() {
        long expiration = mPrefs.getLong(EXPIRATION_KEY, 0);
        if (expiration != 0) {
            // Example: an expiration 36 h ahead gives 1.5 days, and ceil returns 2. One 12 h in
            // the past gives -0.5, and ceil returns -0.0, which casts to 0 and makes isUserActive
            // false. The divisor 86,400,000 fits in an int.
            double timeRemainingMSEC = expiration - (new Date()).getTime();
            return (int) Math.ceil(timeRemainingMSEC/(1000*60*60*24));
        }
        return Integer.MAX_VALUE; // no expiration date set
    }

    /**
     * @param startRecordingDate
     * @param expirationDate
     * @param editor shared preferences editor to use. If null, we perform apply() ourselves
     */
    public void set(Date startRecordingDate, Date expirationDate, SharedPreferences.Editor editor) {
        // Only an editor created here is applied here; a caller's editor is left for the caller to
        // apply or commit.
        boolean apply = false;
        if(editor == null) {
            editor = mPrefs.edit();
            apply = true;
        }
        boolean updated = false;
        // start recording date
        if (startRecordingDate!=null){
            long arg = startRecordingDate.getTime();
            // Compares against what is already stored, not against edits pending in the editor.
            // The -1 default means a first value is written unless it is exactly -1.
            if ((arg != mPrefs.getLong(START_RECORDING_DATE_KEY, -1L))) {
                editor.putLong(START_RECORDING_DATE_KEY, arg);
                updated = true;
            }
        }
        // expiration date
        if (expirationDate != null) {
            long arg = expirationDate.getTime();
            if (arg != mPrefs.getLong(EXPIRATION_KEY, -1L)) {
                editor.putLong(EXPIRATION_KEY, arg);
                updated = true;
            }
        }
        // When nothing differs, nothing is written and nothing is logged. A null date leaves its
        // stored value untouched.
        if (apply && updated) {
            editor.apply();
        }
        if (updated) {CLog.i(TAG, "startRecordingDate=" + startRecordingDate + " expirationDate=" + expirationDate);}
    }

    /**
     * Sets the session ID for the user.
     */
    public void setSessionId(@NonNull String unencryptedSesssionId) {
        // Despite @NonNull, a null argument is logged and ignored rather than clearing the stored
        // ID.
        if (unencryptedSesssionId == null) {
            CLog.w(TAG, "setSessionId: ignoring null unencryptedSessionId");
            return;
        }

        // getSessionId decrypts when needed, so this compares unencrypted values and skips the
        // write when the ID is unchanged.
        String oldStr = getSessionId(); // also retrieves values from storage
        if (unencryptedSesssionId.equals(oldStr)) {
            CLog.di(TAG, "setSessionId", "unchanged " + StringUtils.getShortenedString(unencryptedSesssionId, 4));
            return;
        }

        SharedPreferences.Editor editor = mPrefs.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 or up for encryption
            try {
                String encryptedSessionId = mKeystore.encrypt(unencryptedSesssionId);
                // store as encrypted string and remove old values if exists
                editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encryptedSessionId);
                // The plain key must go, because getSessionId reads it first and a leftover plain
                // value would hide the newly encrypted one.
                editor.remove(INTERNAL_SESSION_ID_KEY);
            } catch(Exception e){
                CLog.w(TAG, "Failed to encrypt sessionId with Keystore " + e);
                // If encryption fails, the ID is kept in plain text, and the encrypted key is
                // removed so no stale encrypted copy remains.
                editor.putString(INTERNAL_SESSION_ID_KEY, unencryptedSesssionId);
                editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
            }
        } else {
            // below API 23, no support to encryption
            // store as plain string and remove old values if exists
            editor.putString(INTERNAL_SESSION_ID_KEY, unencryptedSesssionId);
            editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
        }

        // apply updates the in-memory preferences at once, so a following getSessionId already
        // sees the new value.
        editor.apply();
        CLog.i(TAG, "setSessionId", "changed " + StringUtils.getShortenedString(oldStr, 4) + "->" + StringUtils.getShortenedString(unencryptedSesssionId, 4));
    }

    /**
     * Retrieves the sessionId for the user from SharedPreferences, returns null if it does not exist
     * @return unencryptedSessionId or null if failed
     */
    protected String getSessionId() {
        // The plain key is read first, so a plain value wins over an encrypted one.
        String storedSessionId = mPrefs.getString(INTERNAL_SESSION_ID_KEY, null); // unencrypted
        String storedEncryptedSessionId = mPrefs.getString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, null); // encrypted

        if(storedSessionId != null){
            // upgrade path, use unencrypted sessionId
            return storedSessionId;
        } else if(storedEncryptedSessionId != null) {
            // decrypt old value (if exists)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // On a decryption failure the error is logged and the method falls through to
                    // return null.
                    return mKeystore.decrypt(storedEncryptedSessionId);
                } catch (Exception e) {
                    CLog.e(TAG, "getSessionId", e);
                }
            }
        }
        // Only a warning; the result is still null when a user secret exists but no session ID is
        // readable.
        if(mConfig.getUserSecret() != null){
            // probably upgrade path
            CLog.w(TAG, "Failed to access sessionId when userSecret is not null. Upgrade path?");
        }
        return null;
    }

    /**
     * Refreshes the session ID using the given auth code.
     */
    public void refreshSessionId(@NonNull String authCode,
                                 final io.reactivex.observers.DisposableObserver<RefreshSessionResponse> observer) {
        // A blank code is rejected with WRONG_AUTH_CODE before the in-progress flag is touched, so
        // it never blocks later calls.
        if (authCode == null || authCode.trim().length() == 0) {
            if (observer != null && !observer.isDisposed()) {
                observer.onError(new AppServerResponseException(0, AppServerErrorCode.WRONG_AUTH_CODE,
                        null, "authCode null or invalid format", null));
            }
            CLog.w(TAG, "authCode null or invalid format");
            return;
        }

        // The flag is checked and set under one lock, so two concurrent callers cannot both start
        // a request.
        synchronized (this) {
            if (mIsRefreshSessionIdInProcess) {
                // more than one call is initiated, we warn the log here
                if (observer != null && !observer.isDisposed()) {
                    // The later caller fails with TOO_MANY_REQUESTS, while the request already
                    // running carries on.
                    observer.onError(new AppServerResponseException(0,
                                                                    AppServerErrorCode.TOO_MANY_REQUESTS,
                                                                    null,
                                                                    "Concurrent calls to refreshSessionId detected", null));
                }
                CLog.w(TAG, "Concurrent calls to refreshSessionId detected");
                return;
            }
            mIsRefreshSessionIdInProcess = true;
        }

        // Adapts network events for the caller's observer. Each event is dropped if that observer
        // is null or disposed, but the in-progress flag is still reset.
        Observer<RefreshSessionResponse> networkObserver = new Observer<RefreshSessionResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Passing the Disposable on lets the caller cancel the network call.
                if (observer != null && !observer.isDisposed()) {
                    observer.onSubscribe(d);
                }
            }

            @Override
            public void onNext(RefreshSessionResponse response) {
                forwardResponse(response);
            }

            public void forwardResponse(RefreshSessionResponse response) {
                // The session ID is stored before the caller sees the response, so code run from
                // onNext already reads the new ID. A null sessionId is ignored by setSessionId.
                setSessionId(response.sessionId);

                if (observer != null && !observer.isDisposed()) {
                    observer.onNext(response);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The finally block resets the flag even if the caller's onError throws, so later
                // refreshes are not stuck.
                try {
                    if (observer != null && !observer.isDisposed()) {
                        observer.onError(e);
                    }
                } finally {
                    synchronized (UserManager.this) {
                        mIsRefreshSessionIdInProcess = false;
                    }
                }
            }

            @Override
            public void onComplete() {
                try {
                    if (observer != null && !observer.isDisposed()) {
                        observer.onComplete();
                    }
                } finally {
                    synchronized (UserManager.this) {
                        mIsRefreshSessionIdInProcess = false;
                    }
                }
            }
        };

        RefreshSessionRequest req = new RefreshSessionRequest(authCode);

        // The request object is the POST body, and the reply is parsed as RefreshSessionResponse
        // and delivered to networkObserver.
        mPt.post("/mobile/v3/refresh_session",
                null,
                req,
                RefreshSessionRequest.class,
                null,
                null,
                RefreshSessionResponse.class,
                networkObserver);
    }
}
