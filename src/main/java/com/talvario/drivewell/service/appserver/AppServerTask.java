/*
 * Base for blocking app server calls. A subclass supplies the path, the tag and the result
 * handling. The base builds the URL from the endpoint, the path and any query parameters, adds the
 * identity headers and an optional session ID, and sends the call on one shared OkHttp client. It
 * then records the status and the raw body. Subclasses add parameters before makeRequest and read
 * getCode, getResponse and getRawBody afterwards; each instance keeps the state of its last call.
 */
package com.talvario.drivewell.service.appserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.KeystoreHelper;
import com.talvario.drivewell.service.TrustKitManager;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A blocking call to the app server, for the service's background threads and jobs. The request,
 * when there is one, is posted as JSON; otherwise the path is fetched with GET. makeRequest()
 * hands a 200 response to handleResult() and any other status to handleNetworkError().
 *
 * @param <S> the request body type
 * @param <T> the response type
 */
public abstract class AppServerTask<S, T> {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The code getCode() gives when no response arrived.
     */
    public static final int NETWORK_ERROR = -1;

    /**
     * Built once on first use and shared by every task, so the TrustKitManager socket factory and
     * the 30-second timeouts apply to all calls.
     */
    private static OkHttpClient sHttpClient;

    private final Context mContext;
    private final S mRequest;
    private final Type mRequestType;
    private final Type mResponseType;
    /**
     * LinkedHashMap keeps parameters in the order they are added; adding a key again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> mParameters = new LinkedHashMap<>();
    protected final AppConfiguration mConfig;
    /**
     * Set before the status check, so error bodies can also be read through getRawBody.
     */
    protected String mResponseBody;
    private T mResponse;
    /**
     * 0 until makeRequest runs; after that, the HTTP status or NETWORK_ERROR.
     */
    private int mCode = 0;

    public AppServerTask(Context context, S request, Type requestType, Type responseType) {
        mContext = context.getApplicationContext();
        mRequest = request;
        mRequestType = requestType;
        mResponseType = responseType;
        mConfig = AppConfiguration.getConfiguration(mContext);
    }

    public abstract NetworkResultStatus handleResult(T result);

    public abstract void handleNetworkError(int code);

    public abstract String getPath();

    public abstract String getTag();

    /**
     * The query string, "?a=1&b=2", from the parameters added; empty when there are none.
     */
    public String getParameterString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            // Keys and values are appended as given, without URL encoding; adding a=1 and then b=2
            // yields ?a=1&b=2.
            sb.append(sb.length() == 0 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    protected void addParameter(String key, String value) {
        mParameters.put(key, value);
    }

    /**
     * Reads an int from the shared preferences, or 0 when the key is absent.
     */
    protected int getSequenceNumber(String key) {
        return Sp.get(mContext).getInt(key, 0);
    }

    /**
     * Blocks until the call is done, so it must not run on the main thread.
     */
    public NetworkResultStatus makeRequest() {
        // With no endpoint the call is treated like a lost connection: the code is set to -1, the
        // error handler is called and a network failure is returned.
        if (mConfig.getEndpoint() == null) {
            CLog.w(getTag(), "makeRequest: no server endpoint yet");
            mCode = NETWORK_ERROR;
            handleNetworkError(mCode);
            return NetworkResultStatus.NETWORK_FAILURE;
        }
        Request.Builder builder = new Request.Builder()
                .url(mConfig.getEndpoint() + getPath() + getParameterString())
                .addHeader("X-Cmt-Api-Key", mConfig.getApiKey())
                .addHeader("X-Cmt-Deviceid", mConfig.getDeviceID())
                .addHeader("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion())
                .addHeader("X-Cmt-Locale", Locale.getDefault().toString());
        // A plain stored session ID takes precedence; the encrypted one is decrypted only when the
        // plain one is absent.
        String sessionId = getSessionId();
        if (sessionId != null) {
            builder.addHeader("X-Cmt-Session-id", sessionId);
        }
        // OkHttp sends a GET unless a body is set, so a null request makes this a GET.
        if (mRequest != null) {
            builder.post(RequestBody.create(JSON, CmtService.getGson().toJson(mRequest, mRequestType)));
        }
        // try-with-resources closes the response, which releases the connection even when parsing
        // throws.
        try (Response response = getHttpClient().newCall(builder.build()).execute()) {
            mCode = response.code();
            mResponseBody = response.body() != null ? response.body().string() : null;
            if (mCode != 200) {
                CLog.w(getTag(), "code=" + mCode + " path=" + getPath());
                handleNetworkError(mCode);
                // For example, 404 gives CLIENT_ERROR, while 500 or a 3xx status gives
                // NETWORK_FAILURE.
                return mCode >= 400 && mCode < 500 ? NetworkResultStatus.CLIENT_ERROR : NetworkResultStatus.NETWORK_FAILURE;
            }
            // Bodies of zero or one character are not parsed, so mResponse is not set from them.
            if (mResponseType != null && mResponseBody != null && mResponseBody.length() > 1) {
                mResponse = CmtService.getGson().fromJson(mResponseBody, mResponseType);
            }
            return handleResult(mResponse);
        } catch (IOException e) {
            CLog.w(getTag(), "makeRequest " + e);
            mCode = NETWORK_ERROR;
            handleNetworkError(mCode);
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (JsonParseException e) {
            CLog.e(getTag(), "Could not parse response " + mResponseBody, e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    private String getSessionId() {
        SharedPreferences prefs = Sp.get(mContext);
        String sessionId = prefs.getString("session_id", null);
        String encrypted = prefs.getString("encrypted_session_id", null);
        // Decryption runs only on API 23 and later; if it fails, the failure is logged and the
        // call goes out without a session header.
        if (sessionId == null && encrypted != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                sessionId = KeystoreHelper.get(mContext).decrypt(encrypted);
            } catch (Exception e) {
                CLog.e(getTag(), "getSessionId", e);
            }
        }
        return sessionId;
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);
            TrustKitManager.get().addSslSocketFactory(builder);
            sHttpClient = builder.build();
        }
        return sHttpClient;
    }

    public int getCode() {
        return mCode;
    }

    public T getResponse() {
        return mResponse;
    }

    public String getRawBody() {
        return mResponseBody;
    }

    public S getRequest() {
        return mRequest;
    }

    public Context getContext() {
        return mContext;
    }
}
