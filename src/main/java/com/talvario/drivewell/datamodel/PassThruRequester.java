/*
 * Sends HTTPS requests to the configured endpoint through one shared OkHttp client with a disk
 * cache, and offers them as RxJava observables, as typed Observer callbacks or as a blocking call.
 * getRequestBuilder builds the URL and the standard headers for every request. A GET first tries a
 * cache-only request within the max-stale window and delivers that body, then goes to the network
 * and delivers the fresh body only if it differs. Statuses outside 200–399 become an
 * AppServerResponseException when the body parses; otherwise the async path raises a
 * NetworkException and the sync path returns the raw body. The typed variants serialize and parse
 * bodies with Gson and hand results to the caller's Observer on the main thread or an io thread.
 */
package com.talvario.drivewell.datamodel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.datamodel.types.AppServerResponse;
import com.talvario.drivewell.datamodel.types.AppServerResponseException;
import com.talvario.drivewell.datamodel.types.NetworkException;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.TrustKitManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Instances share the static client but keep their own delivery-thread choice and counters.
 */
public class PassThruRequester {

    private static final String TAG = "PassThru";

    private static final int DEFAULT_MAX_CACHE_STALE_DAYS = 3;//if http cache control max-stale  is set, max-stale (after it has expired ie. after max-age) before a server refresh it required
    /**
     * Size of the disk cache in megabytes; getHttpClient converts it to bytes, so 10 becomes
     * 10485760.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE_MB = 10;
    private static final boolean DEBUG = false;
    /**
     * These limits belong to each instance, but only the instance that first builds the shared
     * client sets the cache size; max-stale is read again on every GET.
     */
    private final int MAX_CACHE_STALE_DAYS;
    private final int MAX_CACHE_SIZE_MB;

    /**
     * Media type for every request body built in updateRequestBuilderMethod.
     */
    private static final MediaType JSON_HEADER = MediaType.parse("application/json; charset=utf-8");

    /**
     * Client shared by every instance, created lazily under _sSync so the cache directory is
     * opened only once.
     */
    private static OkHttpClient _sHttpClient;
    private static final Object _sSync = new Object();

    /**
     * Each verb carries an expected success status that getSuccessHttpResponseCode exposes; the
     * request paths in this class instead accept any status from 200 to 399.
     */
    public enum REQUEST_METHOD {
        GET(200),
        POST(201),
        PUT(200),
        PATCH(200),
        DELETE(204);

        public final int getSuccessHttpResponseCode() {
            return successResponse;
        }

        int successResponse;

        REQUEST_METHOD(int successResponse) {
            this.successResponse = successResponse;
        }
    }

    private int callCount = 0;
    /**
     * Counts calls from both the observable and the blocking paths; logCacheHitRates uses it to
     * log on every tenth call.
     */
    private int mRequestCount = 0;

    /**
     * Read by getResultScheduler whenever a typed result or error is delivered.
     */
    private boolean mDeliverResultsonMainThread = true;
    private final Context mContext;
    private final Configuration mConfig;

    /**
     * The context supplies the cache directory and the session lookup; the configuration supplies
     * the endpoint, API key, device ID and versions.
     */
    public PassThruRequester(@NonNull Context context, @NonNull Configuration config, int maxCacheStaleDays, int maxCacheSizeMb) {
        mContext = context;
        mConfig = config;
        MAX_CACHE_STALE_DAYS = maxCacheStaleDays;
        MAX_CACHE_SIZE_MB = maxCacheSizeMb;
    }

    public PassThruRequester(@NonNull Context context, @NonNull Configuration config) {
        this(context, config, DEFAULT_MAX_CACHE_STALE_DAYS, DEFAULT_MAX_CACHE_SIZE_MB);
    }


    /**
     * Whether to deliver results on the main thread (default) or
     * on an io thread.
     */
    public void setDeliverResultsonMainThread(boolean deliverResultsonMainThread) {
        mDeliverResultsonMainThread = deliverResultsonMainThread;
    }

    /**
     * Emits the cached body first when one is fresh enough, then the network body if it differs,
     * so a subscriber may see one or two values before completion. Nothing runs until
     * subscription, and the blocking work runs on the subscribing thread.
     */
    public Observable<String> get(@NonNull final String path,
                                 final Map<String, String> queryParams, final Map<String, String> headers) {

        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(REQUEST_METHOD.GET, emitter, path, queryParams, headers, null);
                } catch (Exception e) {
                    // Once the subscriber has disposed, onError can't be delivered, so the failure
                    // is only logged.
                    if(!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.e(TAG, "Exceptions from passthrurequester on GET but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Perform an asynchronous HTTP post of the given JSON body
     *
     * @param path          the endpoint part of the url, eg /api/blah/v1/mythings
     * @param queryParams   query params to append to the path
     * @param headers       optional headers
     * @param requestObject the JSON body to post
     */
    public Observable<String> post(@NonNull final String path,
                                  final Map<String, String> queryParams, final Map<String, String> headers, final String requestObject) {

        // Non-GET requests skip the cache step, so a successful POST emits exactly one body.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(REQUEST_METHOD.POST, emitter, path, queryParams, headers, requestObject);
                } catch (Exception e) {
                    if(!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.e(TAG, "Exceptions from passthrurequester on POST but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Generic form of get and post for any verb; only GET checks the cache first.
     */
    public Observable<String> request(final REQUEST_METHOD method, @NonNull final String path,
                                     final Map<String, String> queryParams, final Map<String, String> headers, final String requestObject) {

        return Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    request(method, emitter, path, queryParams, headers, requestObject);
                } catch (Exception e) {
                    if(!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.e(TAG, "Exceptions from passthrurequester from " + method + " but no active subscriber", e);
                    }
                }
            }
        });
    }

    /**
     * Evicts every stored response from the shared cache, which affects all instances; it does
     * nothing if the cache failed to initialize.
     */
    public void clearHttpCache() throws IOException {
        Cache cache = getHttpClient().cache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    /**
     * Result of synchronousRequest; isCached is true only when the cached GET body was kept over
     * the network body.
     */
    public static class SynchronousResponse {
        public final String response;
        public final boolean isCached;
        public final int httpCode;

        private SynchronousResponse(String response, boolean isCached, int httpCode) {
            this.response = response;
            this.isCached = isCached;
            this.httpCode = httpCode;
        }

        public static SynchronousResponse create(String response, boolean isCached, int httpCode) {
            return new SynchronousResponse(response, isCached, httpCode);
        }
    }

    /**
     * Blocking method to make any generic HTTP request.
     *
     * @param requestMethod request method
     * @param relativePath  relative path to be appended to base URL
     * @param addlQpStrings additional query params to be appended to URL
     * @param addlHeaders   additional headers to be set besides the standard headers
     * @param body          http request body
     * @return response
     */
    public SynchronousResponse synchronousRequest(REQUEST_METHOD requestMethod, String relativePath, Map<String, String> addlQpStrings, Map<String, String> addlHeaders, String body) {
        callCount++;

        Response cachedResponse = null;
        Response result = null;
        SynchronousResponse returnVal = null;
        boolean ignoreException = false;
        OkHttpClient httpClient = getHttpClient();

        logCacheHitRates(httpClient);

        String cachedResponseBody1 = null;

        try {
            if (REQUEST_METHOD.GET==requestMethod) {
                Request.Builder requestBuilder = getRequestBuilder(relativePath, addlQpStrings, addlHeaders);

                // only-if-cached makes OkHttp answer from the cache without touching the network,
                // accepting entries up to MAX_CACHE_STALE_DAYS past expiry; when nothing
                // qualifies, OkHttp returns a 504 response, which fails isSuccessful.
                requestBuilder.cacheControl(new CacheControl.Builder().onlyIfCached().maxStale(MAX_CACHE_STALE_DAYS, TimeUnit.DAYS).build()).build();
                updateRequestBuilderMethod(requestMethod, requestBuilder, body);

                cachedResponse = httpClient.newCall(requestBuilder.build()).execute();
                if (cachedResponse.isSuccessful()) {
                    // From here on, a network IOException falls back to the cached body instead of
                    // failing.
                    ignoreException = true;
                    // The body is read now because the finally block closes it, and the string is
                    // compared against the network body below.
                    cachedResponseBody1 = cachedResponse.body().string();
                    returnVal = SynchronousResponse.create(cachedResponseBody1, true, cachedResponse.code());
                }
            }

            {
                //do a regular network request and see if cache OK is returned or not based on max-stale policy
                //if the cached response was OK, network exceptions are ignored.
                try {

                    // A fresh builder without the cache-only directive, so OkHttp may revalidate
                    // or fetch under its normal cache rules.
                    Request.Builder requestBuilder = getRequestBuilder(relativePath, addlQpStrings, addlHeaders);

                    updateRequestBuilderMethod(requestMethod, requestBuilder, body);

                    result = httpClient.newCall(requestBuilder.build()).execute();

                    // Any 2xx or 3xx status counts as success, not only the verb's listed success
                    // code.
                    if (result.code() >= 200 && result.code() < 400) {
                        String newResponseBody = result.body().string();
                        // keep the cached GET response if the network returned 304 or the same body
                        if ((returnVal == null) ||
                            (REQUEST_METHOD.GET != requestMethod) ||
                            ((result.networkResponse() == null || result.networkResponse().code() != 304) &&
                            (!newResponseBody.equals(cachedResponseBody1)))) {
                            // For example, a cached GET body "A" followed by a network 200 with
                            // body "B" and no 304 replaces returnVal with isCached false. A
                            // non-GET always uses the network result because returnVal is still
                            // null.
                            returnVal = SynchronousResponse.create(newResponseBody, false, result.code());
                        }
                    } else {
                        // A response body can be read only once, so it is captured before parsing.
                        String errorBody = result.body().string();
                        // With errorCode set, an AppServerResponseException carrying the status is
                        // thrown. A body that fails to parse or lacks errorCode is returned as an
                        // ordinary response with the error status, so callers must check httpCode.
                        AppServerResponseException errorResponse = null;
                        try {
                            // Parse the response into an error response
                            errorResponse = GsonHelper.getGson().fromJson(errorBody, AppServerResponseException.class);
                            // Check if the body parsed into a non error response
                            if(errorResponse == null || errorResponse.errorCode == null) {
                                // Force catch of exception
                                throw new JsonParseException(errorBody);
                            }
                            // Otherwise throw exception with response details
                            errorResponse.httpCode = result.code();
                        } catch (JsonParseException ex){
                            // If parsing was not possible return the raw body
                            return SynchronousResponse.create(errorBody, false, result.code());
                        } catch (Exception ex) {
                            throw ex;
                        }
                        throw errorResponse;
                    }
                } catch (IOException e) {
                    // Network failures are rethrown unless a cached body was already captured; in
                    // that case the cached result is returned.
                    if (!ignoreException) {
                        throw e;
                    }
                    Log.w(TAG, "ignoring because cache OK " + e.toString());
                }
            }
        } catch (Throwable e) {
            // rethrow without declaring checked exceptions
            throw sneakyThrow(e);
        } finally {
            // Both responses are closed on every exit, including the early return and thrown
            // errors, so their connections and cache entries are released.
            if (result != null) {
                ResponseBody responseBody = result.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
            //also close the savedCacheResponseBody's response
            if (cachedResponse != null) {
                ResponseBody responseBody = cachedResponse.body();
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }

        return returnVal;
    }

    /**
     * Perform an asynchronous HTTP get where the result is converted
     * into responseClass. responseClass should inherit from T
     *
     * @param path          the endpoint part of the url, eg /api/blah/v1/mythings
     * @param queryParams   query params to append to the path
     * @param headers       optional headers
     * @param responseClass The object to parse and return
     * @param observer      The observer that will receive a single onNext with the response, followed by onComplete or an onError with exception
     */
    public <T extends AppServerResponse> void get(@NonNull final String path,
                                                  final Map<String, String> queryParams, final Map<String, String> headers,
                                                  final Gson gson, @NonNull final Class responseClass, @NonNull final Observer<T> observer) {

        get(path, queryParams, headers)
                .takeLast(1)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(getPassthroughResultObserver(path, responseClass, gson, observer));
    }

    /**
     * Serializes requestObject to JSON on an io thread, then posts it and parses the reply into
     * responseClass for observer. A null requestObject or requestClass sends "{}", a String is
     * sent unchanged, and anything else goes through the given Gson or the shared default.
     */
    public <S,T extends AppServerResponse> void post(@NonNull final String path, final Gson gson, final S requestObject, final Class requestClass, final Map<String, String> queryParams, final Map<String, String> headers, @NonNull final Class responseClass, @NonNull final Observer<T> observer) {
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    if (null == requestObject || null == requestClass) {
                        emitter.onNext("{}");
                    } else {
                        if (requestClass.equals(String.class)) {
                            emitter.onNext((String) requestObject);
                        } else {
                            if (null == gson) {
                                emitter.onNext(GsonHelper.getGson().toJson(requestObject, requestClass));
                            } else {
                                emitter.onNext(gson.toJson(requestObject, requestClass));
                            }
                        }

                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    if(!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        CLog.w(TAG, "POST but no active subscriber");
                    }
                }
            }
        }).
                observeOn(Schedulers.io()).
                subscribeOn(Schedulers.io()).subscribe(new Observer() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object o) {
                // Runs once with the serialized body; the POST's own result and errors then reach
                // observer through getPassthroughResultObserver.
                final String json = (String) o;

                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) {
                        try {
                            request(REQUEST_METHOD.POST, emitter, path, queryParams, headers, json);
                        } catch (Exception e) {
                            if(!emitter.isDisposed()) {
                                emitter.onError(e);
                            } else {
                                CLog.w(TAG, "POST but no active subscriber");
                            }
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(getPassthroughResultObserver(path, responseClass, gson, observer));
            }

            @Override
            public void onError(Throwable e) {
                // Serialization failures reach observer on the result scheduler, the same way
                // request errors are delivered.
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) {
                        if(!emitter.isDisposed()) {
                            emitter.onError(e);
                        } else {
                            CLog.w(TAG, "POST to [" + path + "] discarded due to observer disposed ");
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(getResultScheduler())
                        .subscribe(observer);
            }

            // Completion of the serialization step is not passed on; observer's completion comes
            // from the parsed response.
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Chooses the thread on which callers' observers receive results, following
     * setDeliverResultsonMainThread.
     */
    private Scheduler getResultScheduler() {
        return mDeliverResultsonMainThread ? io.reactivex.android.schedulers.AndroidSchedulers.mainThread() : Schedulers.io();
    }

    /**
     * Adapts a stream of raw bodies to a typed observer: each body is parsed on an io thread and
     * then delivered, followed by onComplete, on the result scheduler. Each onNext subscribes
     * observer again, which is why the typed get keeps only the last body with takeLast(1).
     */
    private <T extends AppServerResponse> Observer<String> getPassthroughResultObserver(@NonNull final String path, @NonNull final Class responseClass, final Gson gson, @NonNull final Observer<T> observer) {
        return new Observer<String>() {


            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(@NonNull final String json) {
                //parse string into object
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) {
                        // An exception from fromJson, or from setting rawBody on a null parse
                        // result, is turned by Observable.create into onError for observer.
                        T responseObject = null;
                        if (null == gson) {
                            responseObject = (T) GsonHelper.getGson().fromJson(json, responseClass);
                        } else {
                            responseObject = (T) gson.fromJson(json, responseClass);
                        }

                        //attach the raw json to the responseObject before passing results back
                        responseObject.rawBody = json;
                        if(!emitter.isDisposed()) {
                            emitter.onNext(responseObject);
                            emitter.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(getResultScheduler())
                        .subscribe(observer);
            }

            @Override
            public void onError(final Throwable e) {
                // The error is re-emitted through a new Observable only to move its delivery onto
                // the result scheduler.
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> emitter) {
                        if(!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(getResultScheduler())
                        .subscribe(observer);
            }

            // Ignored because each parsed value already completes observer.
            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * GET falls through to default and keeps the builder's default GET method. DELETE may go with
     * or without a body, while PUT, PATCH and POST always wrap requestObject as a JSON body.
     */
    private void updateRequestBuilderMethod(REQUEST_METHOD requestMethod, Request.Builder requestBuilder, String requestObject) {
        switch (requestMethod) {
            case DELETE:
                // If no request object provided
                if(requestObject == null) {
                    requestBuilder.delete();
                    break;
                }

                requestBuilder.delete(RequestBody.create(JSON_HEADER, requestObject));
                break;

            case PUT:
                requestBuilder.put(RequestBody.create(JSON_HEADER, requestObject));
                break;

            case PATCH:
                requestBuilder.patch(RequestBody.create(JSON_HEADER, requestObject));
                break;

            case POST:
                requestBuilder.post(RequestBody.create(JSON_HEADER, requestObject));
                break;
            default:
                break;
        }
    }

    /**
     * Shared core of the observable APIs. It runs on the subscribing thread, blocks on OkHttp and
     * pushes bodies into emitter; the callers' catch blocks turn anything it throws into onError.
     */
    private void request(REQUEST_METHOD method, ObservableEmitter<String> emitter, String path,
                               Map<String, String> queryParams, Map<String, String> headers, String requestObject) throws Exception {


        callCount++;

        Response cachedResponse = null;
        Response result = null;
        boolean ignoreException = false;
        String cachedResponseBody1 = null;
        try {
            OkHttpClient httpClient = getHttpClient();

            logCacheHitRates(httpClient);

            {
                if (method == REQUEST_METHOD.GET) {

                    Request.Builder requestBuilder = getRequestBuilder(path, queryParams, headers);

                    // The same cache-only probe as in synchronousRequest; a hit within the
                    // max-stale window is emitted at once.
                    requestBuilder.cacheControl(new CacheControl.Builder().onlyIfCached().maxStale(MAX_CACHE_STALE_DAYS, TimeUnit.DAYS).build());

                    updateRequestBuilderMethod(method, requestBuilder, requestObject);

                    cachedResponse = httpClient.newCall(requestBuilder.build()).execute();
                    if (cachedResponse.isSuccessful()) {
                        ignoreException = true;//cached response available, ignore network errors
                        if (emitter.isDisposed()) {
                            //already unsubscribed, don't wast any time working on this observable
                            return;
                        }
                        cachedResponseBody1 = cachedResponse.body().string();
                        // Delivered before the network call so the subscriber can show cached data
                        // immediately.
                        emitter.onNext(cachedResponseBody1);
                    }
                }
            }

            {
                //do a regular network request and see if cache OK is returned or not based on max-stale policy
                //if the cached response was delivered, network exceptions are ignored.
                try {

                    Request.Builder requestBuilder = getRequestBuilder(path, queryParams, headers);

                    updateRequestBuilderMethod(method, requestBuilder, requestObject);

                    result = httpClient.newCall(requestBuilder.build()).execute();

                    if (result.code() >= 200 && result.code() < 400) {

                        if (emitter.isDisposed()) {
                            //already unsubscribed, don't wast any time working on this observable
                            return;
                        }

                        String newResponseBody = result.body().string();
                        // Skips a second emission when the network body matches the cached one;
                        // for non-GET requests cachedResponseBody1 is null, so the body is always
                        // emitted.
                        if (!newResponseBody.equals(cachedResponseBody1)) {
                            emitter.onNext(newResponseBody);
                        }
                        emitter.onComplete();
                    } else {
                        // If the body parses to null, setting httpCode throws, and the catch
                        // substitutes a NetworkException that carries only the status; a body that
                        // fails to parse is handled the same way.
                        NetworkException errorResponse = null;
                        try {
                            // Parse the response into an error response
                            AppServerResponseException serverError = GsonHelper.getGson().fromJson(result.body().string(), AppServerResponseException.class);
                            errorResponse = serverError;
                            // Attach the http status to the response details
                            serverError.httpCode = result.code();
                        }catch (Exception ignored){
                            errorResponse = new NetworkException(result.code());
                        }
                        throw errorResponse;
                    }
                } catch (IOException e) {
                    // Once a cached body has been emitted, a network failure ends the stream
                    // normally instead of with an error.
                    if (!ignoreException) {
                        throw e;
                    }
                    Log.w(TAG, "ignoring because cache OK " + e.toString());
                    if(!emitter.isDisposed()){
                        emitter.onComplete();
                    }
                }
            }
        } finally {
            // Closed on every exit, including the early returns for a disposed subscriber.
            if (cachedResponse != null) {
                ResponseBody body = cachedResponse.body();
                if (body != null) {
                    body.close();
                }
            }

            if (result != null) {
                ResponseBody body = result.body();
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    /**
     * mRequestCount belongs to this instance while the statistics come from the shared cache;
     * logging happens on the 10th, 20th, 30th call and so on.
     */
    private void logCacheHitRates(OkHttpClient httpClient) {
        //log cache stats every 10 requests
        mRequestCount++;

        if (mRequestCount % 10 == 0) {
            Cache cache = httpClient.cache();
            if (cache != null) {

                CLog.i(TAG, "cache"
                        + " taskCount=" + mRequestCount
                        + " hitCount=" + cache.hitCount()
                        + " requestCount=" + cache.requestCount()
                        + " networkCount=" + cache.networkCount());
            }
        }
    }

    /**
     * Output of proprocessPath: a relative path and the query parameters split off it.
     */
    public static class PathSpec {
        String basePath;
        Map<String, String> queryParams;
    }

    /**
     * For example, "/api/v1/things/?a=1&b=2" loses its leading slash, "/?" is found at index 13,
     * the query becomes {a=1, b=2} and the base path becomes "api/v1/things/". Only a query that
     * follows a slash is split off.
     */
    private PathSpec proprocessPath(String path) {
        //remove a leading slash
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        PathSpec pathSpec = new PathSpec();
        Map<String, String> extractPathqueryParams = new HashMap<String, String>();

        int extractedQueryParamStart = path.indexOf("/?");

        if (extractedQueryParamStart >= 0) {
            String queryParamStr = path.substring(extractedQueryParamStart + 2);
            String[] queryParamsSplit = queryParamStr.split("&");
            for (String qpSplit : queryParamsSplit) {
                String[] qpSplitArr = qpSplit.split("=", 2);
                // A pair without '=' maps to an empty value, and the split limit of 2 keeps any
                // '=' inside the value, so "q=a=b" maps q to "a=b". With duplicate names, the last
                // one wins.
                extractPathqueryParams.put(qpSplitArr[0].trim(), qpSplitArr.length > 1 ? qpSplitArr[1].trim() : "");
            }

            path = path.substring(0, extractedQueryParamStart + 1);//keep the '/' on the end of the base path
        }

        pathSpec.basePath = path;
        pathSpec.queryParams = extractPathqueryParams;

        return pathSpec;
    }

    private Request.Builder getRequestBuilder(String path, Map<String, String> queryParams, Map<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder();

        // Preprocess path
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        PathSpec pathSpec = proprocessPath(path);

        String basePath = pathSpec.basePath;
        Map<String, String> extractPathqueryParams = pathSpec.queryParams;

        if (queryParams != null) {
            // Caller parameters come first in insertion order, and path parameters override them
            // on a name clash; for example, caller {a=1, b=2} with path "x/?b=3" yields a=1&b=3.
            Map<String, String> mergedQueryParams = new LinkedHashMap<String, String>(queryParams);
            mergedQueryParams.putAll(extractPathqueryParams);
            extractPathqueryParams = mergedQueryParams;
        }

        urlBuilder.scheme("https").host(mConfig.getEndpoint().replace("https://", "")).addPathSegments(basePath);

        if (extractPathqueryParams != null) {
            for (Map.Entry<String, String> qp : extractPathqueryParams.entrySet()) {
                String name = qp.getKey();
                String value=qp.getValue();
                urlBuilder.addQueryParameter(name, value);
            }
        }

        requestBuilder.url(urlBuilder.build());

        // Set the API key unless the caller provides one
        if (headers == null || !headers.containsKey("X-Cmt-Api-Key")) {
            // The check is an exact, case-sensitive key match.
            requestBuilder.header("X-Cmt-Api-Key", mConfig.getApiKey());
        }

        // Set standard headers to all requests
        requestBuilder.header("X-Cmt-Deviceid", mConfig.getDeviceID());
        // For example, app version 2.1 and SDK version 5.0 give "2.1/android/5.0".
        requestBuilder.header("X-Cmt-Version", mConfig.getAppVersion() + "/android/" + mConfig.getSdkVersion());
        requestBuilder.header("X-Cmt-Locale", Locale.getDefault().toString());

        // Looked up on every request, so a session set after construction is still sent.
        String sessId = UserManager.get(mContext).getSessionId();
        if (sessId != null) {
            requestBuilder.header("X-Cmt-Session-id", sessId);
        }

        //add additional custom headers from caller, overriding any defaults
        if (headers != null) {
            for (Map.Entry<String, String> qp : headers.entrySet()) {
                String name = qp.getKey();
                String value = qp.getValue();
                // header() replaces earlier values of the same name, so caller headers override
                // any standard header set above.
                requestBuilder.header(name, value);
            }
        }

        return requestBuilder;
    }

    /**
     * The first caller creates the client with its own context and cache size; later instances
     * reuse it whatever their own limits.
     */
    private OkHttpClient getHttpClient() {
        synchronized (_sSync) {
            if (_sHttpClient == null) {

                OkHttpClient.Builder builder = new OkHttpClient()
                        .newBuilder();

                TrustKitManager.get().addSslSocketFactory(builder);

                try {

                    // getDir creates the private directory if it doesn't exist yet.
                    File httpCacheDirectory = mContext.getDir("react_okhttp_cache", Context.MODE_PRIVATE);

                    int cacheSize = MAX_CACHE_SIZE_MB * 1024 * 1024;
                    Cache cache = new Cache(httpCacheDirectory, cacheSize);
                    // initialize may throw IOException; the catch below lets the client still be
                    // built, only without a cache.
                    cache.initialize();

                    builder.cache(cache);

                } catch (Exception e) {
                    // Without its cache the client still pins the server's certificate.
                    CLog.e(TAG, "getHttpClient", e);
                }

                _sHttpClient = builder.build();
            }
            return _sHttpClient;

        }
    }

    /**
     * Rethrows any Throwable without declaring it: T is inferred as RuntimeException at the call
     * site and the cast is erased, so the original exception propagates unchanged. The return type
     * only lets callers write throw sneakyThrow(e); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
