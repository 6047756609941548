/*
 * Runs one app-server HTTP request on an AsyncTask background thread and delivers the parsed
 * result on the main thread. The constructor records the method, path, body and result types,
 * picks a Gson instance and checks the required arguments. doInBackground serializes a POST body,
 * builds the URL from the endpoint, path and query parameters, and calls doHttpRequest up to
 * twice, with subclass hooks before and after. doHttpRequest sends through one static OkHttpClient
 * shared by every task, adds the standard headers, reads the body and maps the status code onto
 * the result. onPostExecute fills in a network-error code, broadcasts deauthorization, posts the
 * result to the bus and the callback, and reports the end of the task to the scheduler.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorResponse;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.FacebookIdRequest;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.model.types.ProfileSerializer;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.SetVehicleTagRequest;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.KeystoreHelper;
import com.talvario.drivewell.service.TrustKitManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base task for asynchronous requests to the app server.
 */

public abstract class AppServerAsyncTask<S, T extends AppServerResponse> extends AsyncTask<Void, Integer, T> {

    /**
     * Stored as httpCode by onPostExecute when the code is still 0, meaning no HTTP response ever
     * arrived.
     */
    public static final int NETWORK_ERROR = -1;
    private static final String TAG = "AppServerAsyncTask";
    /**
     * Media type given to every request body built in doHttpRequest.
     */
    static final MediaType JSON_HEADER = MediaType.parse("application/json; charset=utf-8");

    //counting the number of instances of this class, used as taskNumber, and to maintain OkHttpClient
    static Integer sTaskCounter = 0;

    /**
     * Must be non-null (checked by verify); it appears in log lines and is passed to the task
     * scheduler's taskEnded when the task finishes.
     */
    final String mCallerTag;
    final Model mModel;
    final Configuration mConfig;
    /**
     * May be null; onPostExecute checks it before each call.
     */
    final QueuedNetworkCallback<T> mCallback;
    final Type mPostDataType;
    final Type mResponseType;
    final HttpMethod mMethod;
    /**
     * Prefixes log messages, and every 20th id triggers the cache statistics log in getHttpClient.
     */
    final int mTaskId;  // aka taskNumber
    final Gson mGson;

    /**
     * doInBackground serializes this only for POST, but doHttpRequest attaches a request body
     * whenever it is non-null.
     */
    S mPostData;
    /**
     * When false, doInBackground returns a result with isSuccess false without sending anything,
     * and onPostExecute skips onPostExecuteCallback; the bus and callback still receive the
     * result.
     */
    boolean mIsActive = true;
    /**
     * Stays null until addParameter is first called; null or empty means no query string is added.
     */
    Map<String, String> mParameters;
    final String mPath;

    public AppServerAsyncTask(HttpMethod method, String path,
                        S postData, Type postDataType, Type responseType,
                        QueuedNetworkCallback<T> callback,  String callerTag, Model model)
    {
        super();

        mMethod = method;
        mPostData = postData;
        mModel = model;
        mPath = path;
        // Read once here; it supplies the endpoint, header values and the authenticated state used
        // in onPostExecute.
        mConfig = mModel.getConfiguration();
        mPostDataType = postDataType;
        mResponseType = responseType;
        mCallerTag = callerTag;
        mTaskId = getTaskId();

        mCallback = callback;

        // The Type fields below are instance initializers, so Java assigns them before this
        // constructor body runs and the comparisons see real values. Only these four request types
        // get a dedicated Gson; every other task reuses the model's instance.
        if (profileType.equals(postDataType) || profilePhotoType.equals(postDataType) ||
                facebookIDType.equals(postDataType) || setVehicleTagType.equals(postDataType)) {
            GsonBuilder b = new GsonBuilder();
            // Adapters are registered for Date, TimeZone, Profile and AppServerErrorCode so these
            // requests and their responses go through the custom converters.
            b.registerTypeAdapter(Date.class, new DateDeserializer());
            b.registerTypeAdapter(Date.class, new DateSerializer());
            b.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            b.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            b.registerTypeAdapter(Profile.class, new ProfileSerializer());
            b.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
            // serializeNulls writes null fields as JSON null instead of dropping them, and the
            // naming policy maps a field such as firstName to the key first_name.
            mGson = b.serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }else{
            mGson = mModel.getGson();
        }

        // Runs last so every field it checks has been assigned; a failure throws out of the
        // constructor and no task is created.
        verify();
    }

    /**
     * Checks are ordered, so only the first failing rule is reported. A null body with a null body
     * type passes; a null response type never does.
     */
    private void verify() {
        if (mCallerTag==null) {
            throw new IllegalStateException("Caller tag cannot be null");
        } else if (mPostData!=null && mPostDataType==null) {
            throw new IllegalStateException("Missing post data type");
        } else if (mResponseType==null) {
            throw new IllegalStateException("ResponseType can not be null");
        }
    }

    /**
     * Returns a unique, non-reusable task number.
     */
    private int getTaskId() {
        // Locks the class rather than the counter because sTaskCounter is a boxed Integer and ++
        // replaces the object; the first task gets id 0.
        synchronized (AppServerAsyncTask.class) {
            int v = sTaskCounter ++;
            return v;
        }
    }

    @Override
    protected T doInBackground(Void... params)
    {
        // Parsing an empty JSON object gives a non-null instance of the response type, so every
        // return path below has an object whose flags and httpCode can be set.
        T results = mGson.fromJson("{}", mResponseType);

        if (!mIsActive) {
            results.isSuccess = false;
            return results;   // canceled
        }

        // Runs on the background thread before any network work; mIsActive is checked again
        // afterwards.
        doInBackgroundStartCallback();
        if (!mIsActive) {
            results.isSuccess = false;
            return results;
        }

        String postDataJson = null;

        // Serialization failures return immediately, skipping the request and
        // doInBackgroundEndCallback.
        if (mMethod == HttpMethod.POST) {
            try {
                if (mPostData!=null) {
                    postDataJson = mGson.toJson(mPostData, mPostDataType);
                }
            } catch (JsonSyntaxException e) {
                //something bad has happened with gson.  We are sending an invalid request to the server.
                CLog.e(TAG, mTaskId + "Could not send valid request to server");
                return results;
            } catch (NullPointerException e) {
                CLog.e(TAG, mTaskId + " Received a null exception");
                return results;
            }
        }

        URL url = null;
        try {
            // The query string from getParameterString goes after the path; a malformed result
            // returns the empty result without a request.
            String urlString = mConfig.getEndpoint() + mPath + getParameterString();
            // Collapses the double slash produced when the endpoint ends in "com/" and the path
            // begins with "/"; no other double slashes are rewritten.
            urlString = urlString.replace("com//", "com/");
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            CLog.e(TAG, mTaskId + " Somehow put together a malformed url: " + url, e);
            return results;
        }

        // At most two attempts. Example: the first attempt throws IOException, attempts drops to
        // 1, the thread sleeps 3 seconds and tries again; if the second attempt also throws,
        // attempts is 0, there is no sleep, and the loop ends with results still holding any
        // fields a failed attempt wrote into it.
        int attempts = 2;
        while(attempts-- > 0) {
            try {
                results = doHttpRequest(url, postDataJson, results);
                // Any normal return ends the loop, including 4xx, 5xx and unexpected codes; only
                // an IOException leads to a retry.
                break;  // definitely done
                
            } catch (IOException e) {
                // Unknown-host failures are retried like any other IOException but are not logged.
                if (!(e instanceof UnknownHostException)) {
                    CLog.w(TAG, mTaskId + " IOException " + e.toString() + " tag=" + mCallerTag);
                }
                if (attempts > 0) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ie) {
                        CLog.w(TAG, mTaskId + " Exception sleeping in network wait");
                    }
                }
            }
        }

        // Reached after both the success and the retry-exhausted paths, but not after the early
        // returns above.
        doInBackgroundEndCallback(results);

        return results;
    }

    /**
     * Builds the query string from the added key=value parameters.
    */
    private String getParameterString()
    {
        // Keys and values are appended exactly as given, so they must already be URL-safe. HashMap
        // order decides the sequence: {a=1, b=2} yields "?a=1&b=2" or "?b=2&a=1".
        if (null != mParameters && 0 != mParameters.size()) {
            StringBuilder builder = new StringBuilder();
            builder.append("?");
            for (Map.Entry<String,String> entry : mParameters.entrySet()) {
                // A length above 1 means at least one pair follows the "?", so "&" separates pairs
                // and never comes first.
                if (builder.length() > 1) {
                    builder.append("&");
                }
                builder.append(entry.getKey() + "=" + entry.getValue());
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Add a key=value pair parameter at the end of the request url.
     */
    protected void addParameter(String key, String value) {
        // Must be called before the task runs, because doInBackground reads the map; a repeated
        // key replaces the earlier value.
        if (mParameters == null) {
            mParameters = new HashMap<>();
        }
        mParameters.put(key, value);
    }

    // A single shared client, so that OkHttp's connection pooling and cache are reused.
    private static OkHttpClient sHttpClient;
    /**
     * Builds the shared client lazily under a lock on mModel, so concurrent first calls create
     * only one. If anything fails while it is built, a plain OkHttpClient is used instead, without
     * the disk cache or the TrustKit socket factory, and it is kept for all later tasks.
     */
    private OkHttpClient getHttpClient() {
        synchronized (mModel) {
            if (sHttpClient==null) {
                try {
                    // A 10 MB response cache in the app's private "okhttp_cache" directory, shared
                    // by every request through this client.
                    File cacheDir = mModel.getContext().getDir("okhttp_cache", Context.MODE_PRIVATE);
                    final int MB = 1024*1024;
                    Cache cache = new Cache(cacheDir, 10*MB);
                    // Initializing inside the try means a cache directory that cannot be read
                    // sends the code to the fallback client.
                    cache.initialize();

                    OkHttpClient.Builder b = new OkHttpClient().newBuilder();
                    TrustKitManager.get().addSslSocketFactory(b);
                    sHttpClient = b.cache(cache).build();
                } catch (Exception e) {
                    sHttpClient = new OkHttpClient();
                    CLog.e(TAG, "getHttpClient", e);
                }
            } else {
                // Logs cache statistics for task ids 20, 40, 60 and so on, but only once the
                // client already exists; id 0 is excluded.
                if (mTaskId%20 == 0 && mTaskId > 0) {
                    Cache cache = sHttpClient.cache();
                    if (cache != null) {
                        CLog.i(TAG, "cache taskCount="+mTaskId+" hitCount=" + cache.hitCount() + " requestCount=" + cache.requestCount() + " networkCount=" + cache.networkCount());
                    }
                }
            }
            return sHttpClient;
        }
    }

    /**
     * Executes synchronously on the calling background thread. IOExceptions from the call or from
     * reading the body propagate to doInBackground for a retry. results is updated in place, or
     * replaced when a 200 body parses.
     */
    private T doHttpRequest(URL url, String postDataJson, T results) throws IOException
    {
        OkHttpClient httpClient = getHttpClient();

        String readData = null;
        Response clientResponse = null;
        int httpCode = 0;

        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // Every request carries the API key, device id, version and locale headers taken from
            // the configuration and the default Locale.
            requestBuilder.addHeader("X-Cmt-Api-Key", mConfig.getApiKey());
            requestBuilder.addHeader("X-Cmt-Deviceid", mConfig.getDeviceID());
            // For example, app version "3.1" and SDK version "7" give "3.1/android/7".
            requestBuilder.addHeader("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion());
            requestBuilder.addHeader("X-Cmt-Locale", Locale.getDefault().toString());
            String facebookToken = null;
            // The Facebook token header is added only when an account manager exists and it
            // returns a non-null token.
            if (mModel.getAccountManager() != null) {
                facebookToken = mModel.getAccountManager().getFacebookToken();
                if (facebookToken != null) {
                    requestBuilder.addHeader("X-Cmt-Facebook-Token", facebookToken);
                }
            }

            // The session header is sent only when getSessionId finds a plain or decryptable
            // stored session id.
            String sessionId = getSessionId(mModel.getContext());
            if (sessionId!=null) {
                requestBuilder.addHeader("X-Cmt-Session-id", sessionId);
            }
            if (mPostData!=null) {
                RequestBody requestBody = RequestBody.create(JSON_HEADER, postDataJson);
                requestBuilder.post(requestBody);
            }
            if (mMethod == HttpMethod.GET) {
                // For GET, max-age 360*60 = 21600 seconds (six hours) lets the OkHttp cache answer
                // repeated requests to the same URL without the network.
                requestBuilder.cacheControl(new CacheControl.Builder().maxAge(360*60, TimeUnit.SECONDS).build());
            }

            Request request = requestBuilder.build();
            Call call = httpClient.newCall(request);
            clientResponse = call.execute();
            httpCode = clientResponse.code();
            // Recorded before any body handling, so 5xx and unexpected codes still carry their
            // status.
            results.httpCode = httpCode;

            // server errors (5xx) leave the result as it is
            if (httpCode < 500 || httpCode >= 600) {
                // Only 200 and 4xx bodies are read; other non-5xx codes such as 204 or 302 are
                // logged and only the status is kept. In the branch below, isSuccessful() is
                // therefore true only for 200.
                if (httpCode != 200 && (httpCode < 400 || httpCode >= 500)) {
                    // some kind of strange code
                    CLog.e(TAG, "Unexpected error code " + httpCode);
                } else {
                    // Reads in 4096-char chunks until read returns -1 at end of stream.
                    char[] readCharBuffer = new char[4096];
                    StringBuilder bodyBuffer = new StringBuilder();
                    Reader reader = clientResponse.body().charStream();
                    int charRead = 0;
                    do {
                        charRead = reader.read(readCharBuffer);
                        if (charRead > 0) {
                            bodyBuffer.append(readCharBuffer, 0, charRead);
                        }
                    } while (charRead >= 0);

                    readData = bodyBuffer.toString();
                    long readSize = readData.length();

                    if (clientResponse.isSuccessful())
                    {
                        // A body of 0 or 1 characters counts as success with nothing to parse;
                        // mResponseType is never null here because verify rejects null.
                        if (readSize > 1 && mResponseType != null) {
                            try {
                                // The parsed object replaces results, so the httpCode set earlier
                                // is lost and must be written again below.
                                AppServerResponse x = mGson.fromJson(readData, mResponseType);
                                x.isSuccess = true;
                                x.rawBody = readData;
                                results = (T)x;
                            } catch (JsonSyntaxException e) {
                                // On a parse failure results stays the earlier object with its
                                // isSuccess unchanged and httpCode 200.
                                CLog.e(TAG, mTaskId + " Json parse failure tag=" + mCallerTag + " body=" + readData);
                            }
                        } else {
                            results.isSuccess = true;
                        }
                    } else if (readSize > 1) {
                        try {
                            // A 4xx body is parsed as the generic error response; onPostExecute
                            // reads its errorCode to detect deauthorization.
                            results.errorResult = mGson.fromJson(readData, errorResponseType);
                        } catch (JsonSyntaxException e) {
                            results.errorResult = null; // nothing to set actually, no JSON data at all
                        }
                    }

                    // Needed because results may now be the newly parsed object, which lacks the
                    // code.
                    results.httpCode = httpCode;
                }
            }

        } finally {
            // Closing in finally releases the connection even when reading the body throws.
            if (clientResponse!=null) {
                ResponseBody body = clientResponse.body();
                if (body!=null) {
                    body.close();
                }
            }
        }

        // When enabled, logs the status, method, URL, request body and response body.
        if (ServiceConfiguration.LOG_RAW_HTTP) {
            CLog.i(TAG, httpCode + " " + mMethod + " " + url.toString() + " " + postDataJson + " " + readData);
        }

        return results;
    }


    /**
     * Be sure to protect against nulls before dereferencing, and not to throw exceptions in this code.
     */
    @Override
    protected void onPostExecute(T result) {

        // 0 means no attempt produced a response: every attempt threw, or doInBackground returned
        // early.
        if (result.httpCode==0) {
            result.httpCode=NETWORK_ERROR;  // no response received
        }

        // Deauthorization is signalled only for an authenticated configuration, status 400 and a
        // NOT_AUTHORIZED error code; the callback then gets deauthorized before its normal post.
        if (mConfig.isAuthenticated() && result.httpCode == 400 && isDeauthorizingResponse(result)) {
            CLog.i(TAG, "User deauthorized");
            BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
            if (mCallback!=null) {
                mCallback.deauthorized(result);
            }
        }
        // Every result is posted to the bus, whether it succeeded or not.
        BusProvider.getInstance().post(result);
        if (mCallback!=null) {
            mCallback.post(result);
        }
        if (mIsActive) {
            onPostExecuteCallback(result);
        }
        // The failure flag passed to the scheduler is true only for NETWORK_ERROR, not for HTTP
        // error codes.
        if (mModel instanceof AppModel) {
            ((AppModel)mModel).getTaskScheduler().taskEnded(mCallerTag, result.httpCode==NETWORK_ERROR);
        }
    }

    /**
     * A missing error body counts as not deauthorizing.
     */
    private boolean isDeauthorizingResponse(T result) {
        if (result.errorResult == null) return false;
        return result.errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }

    /**
     * Override this to perform additional work in the background, before the request is actually
     * sent.
     */
    protected void doInBackgroundStartCallback() {

    };

    /**
     * Override this to finish off any processing (e.g. updating the local db) at the end of the
     * background thread. Note that you may not have access to the bus from this thread.
     *
     * Be sure not to allow any exceptions to be thrown from this method.
     */
    protected void doInBackgroundEndCallback(T results) {
        // override this (optional)
    }

    /**
     * Override this to interpret results from HTTP callback.
     *
     * Be sure not to allow any exceptions to be thrown from this method.
     *
     * @param result
     */
    protected void onPostExecuteCallback(T result) {
        // override this (optional)
    }

    /**
     * Optional hook for subclasses.
     */
    protected void onPreExecuteCallback() {

    }

    /**
     * Returns 0 when no value has been stored under the tag.
     */
    protected int getSequenceNumber(String tag) {
        SharedPreferences sp = Sp.get();
        return sp.getInt(tag, /*default*/0);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    protected void setSequenceNumber(String tag, int sequenceNumber) {
        SharedPreferences.Editor editor =  Sp.get().edit();
        editor.putInt(tag, sequenceNumber);
        editor.apply();
    }

    /**
     * A plain "session_id" is preferred. Otherwise "encrypted_session_id" is decrypted through
     * KeystoreHelper, but only on API 23 or later; a decryption failure is logged and null is
     * returned, so the request is sent without a session header.
     */
    private String getSessionId(Context context) {
        String sessionId = Sp.get(context).getString("session_id", null);
        String encryptedSessionId = Sp.get(context).getString("encrypted_session_id", null);
        if (sessionId != null) {
            return sessionId;
        } else {
            if (encryptedSessionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    return KeystoreHelper.get(context).decrypt(encryptedSessionId);
                } catch (Exception e) {
                    CLog.e(TAG, "getSessionId", e);
                }
            }
        }
        return null;
    }


    /**
     * GET enables the cache-control max-age above; POST enables body serialization in
     * doInBackground.
     */
    public enum HttpMethod {
       GET,
       POST
    }

    // --- Begin Specific Operations and Request Types ---

    final Type errorResponseType = new TypeToken<AppServerErrorResponse>() {}.getType(); // body of a failed request

    // --- USER Paths ---//
    static final String PATH_GET_PROFILE = "/mobile/v3/get_profile";
    /**
     * Each path is passed to the constructor and placed between the configured endpoint and the
     * query string.
     */
    static final String PATH_SET_PROFILE = "/mobile/v3/update_profile";
    /**
     * These tokens are compared in the constructor to decide which requests get the dedicated
     * Gson.
     */
    final Type profileType = new TypeToken<Profile>() {}.getType();
    final Type profilePhotoType = new TypeToken<ProfilePhotoRequest>() {}.getType();
    final Type facebookIDType = new TypeToken<FacebookIdRequest>() {}.getType();
    final Type setVehicleTagType = new TypeToken<SetVehicleTagRequest>() {}.getType();

    static final String PATH_CLAIM_REWARD = "/mobile/v3/claim_reward";
    static final String PATH_GET_REWARDS_BALANCE = "/mobile/v3/get_rewards_balance";
    static final String PATH_REQUEST_QUOTE = "/mobile/v3/request_quote";

    static final String PATH_SEND_MESSAGE = "/mobile/v3/send_message";
    static final String PATH_MARK_MESSAGES_READ = "/mobile/v3/mark_messages_read";
    static final String PATH_GET_UNREAD_MESSAGES = "/mobile/v3/get_unread_messages";

    static final String PATH_INVITE_FRIENDS = "/mobile/v3/invite_friends";
    static final String PATH_ADD_CONTACTS = "/mobile/v3/add_contacts";
    static final String PATH_ACCEPT_FRIEND_INVITES = "/mobile/v3/accept_friend_invites";
    static final String PATH_IGNORE_FRIEND_INVITES = "/mobile/v3/ignore_friend_invites";
    static final String PATH_CANCEL_FRIEND_INVITES = "/mobile/v3/cancel_friend_invites";
    static final String PATH_DELETE_FRIENDS = "/mobile/v3/delete_friends";
    static final String PATH_SEARCH_USERNAME = "/mobile/v3/search_username";

    static final String PATH_AUTH_REGISTER = "/mobile/v3/register";
    static final String PATH_AUTH_LOGIN = "/mobile/v3/login_step2";
    static final String PATH_AUTH_REQUEST_PIN = "/mobile/v3/login_step1";
    static final String PATH_AUTH_ACTIVATE = "/mobile/v3/activate";
    static final String PATH_AUTH_REGISTER_AND_ACTIVATE = "/mobile/v3/register_and_activate";
    static final String PATH_AUTH_PREREGISTER = "/mobile/v3/preregister";
    static final String PATH_AUTH_PREACTIVATE = "/mobile/v3/preactivate";
    static final String PATH_DEAUTHORIZE_DEVICE = "/mobile/v3/deauthorize_device";

    static final String PATH_GET_FRIEND_REQUESTS_SENT = "/mobile/v3/get_friend_requests_sent";
    static final String PATH_GET_FRIEND_REQUESTS_RECEIVED = "/mobile/v3/get_friend_requests_received";

    static final String PATH_EMAIL_SUPPORT = "/mobile/v3/email_support";

    static final String PATH_GET_LEADERBOARD = "/mobile/v3/get_leaderboard";
    static final String PATH_GET_FRIEND_LEADERBOARD = "/mobile/v3/get_friend_leaderboard";

    // --- Driving Paths ---//
    static final String PATH_GET_DRIVING_TIPS = "/mobile/v3/get_tips";
    static final String PATH_GET_DRIVE_LIST = "/mobile/v3/get_drive_list";
    static final String PATH_GET_DRIVE_LABELS = "/mobile/v3/get_drive_labels";
    static final String PATH_SET_DRIVE_LABELS = "/mobile/v3/set_drive_labels";
    static final String PATH_GET_USER_SUMMARY = "/mobile/v3/get_user_summary";

    // --- Config Paths ---//
    static final String PATH_GET_AWS_TOKENS = "/mobile/v3/get_aws_tokens";
    static final String PATH_GET_BADGES = "/mobile/v3/get_badges";
    static final String PATH_CLAIM_BADGES = "/mobile/v3/claim_badges";

    // --- Vehicle Paths ---//
    static final String PATH_ADD_VEHICLE_V1 = "/mobile/v3/add_vehicle";
    static final String PATH_ADD_VEHICLE_V2 = "/mobile/v3/add_vehicle_v2";
    static final String PATH_UPDATE_VEHICLE_V1 = "/mobile/v3/update_vehicle";
    static final String PATH_UPDATE_VEHICLE_V2 = "/mobile/v3/update_vehicle_v2";
    static final String PATH_SET_VEHICLE_TAG_V1 = "/mobile/v3/set_vehicle_tag";
    static final String PATH_SET_VEHICLE_TAG_V2 = "/mobile/v3/set_vehicle_tag_v2";
    static final String PATH_GET_TAGS_LINK_STATE = "/mobile/v3/get_tags_link_state";
    static final String PATH_GET_VEHICLES_V2 = "/mobile/v3/get_vehicles_v2";
    static final String PATH_GET_TAG_LOCATIONS = "/mobile/v3/get_tag_locations";

}
