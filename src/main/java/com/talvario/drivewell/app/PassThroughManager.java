package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.datamodel.PassThruRequester;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.v2.AppServerResponseV2;
import com.talvario.drivewell.types.v2.GetPersonalInsightsResponse;
import com.talvario.drivewell.types.v2.GetScoreHistoryResponse;
import com.talvario.drivewell.types.v2.GetStreaksResponse;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

/**
 * Makes requests and handles responses from the DW pass-through
 *
 */
public class PassThroughManager {
    private Model mModel;
    private Context mAppContext;
    private PassThruRequester mPTRequestor;
    private HashMap<Class, EndpointConfiguration> mRequestHandlerMap;
    private Gson mGson;

    /**
     * Single shared instance: create replaces it on every call, and get returns null until create
     * has run.
     */
    private static PassThroughManager mManager ;
    public static final String TAG = "PassThroughManager";

    private PassThroughManager(Model model, Context context) {
        this.mModel = model;
        // Only the application context is kept, so this long-lived instance holds no Activity.
        mAppContext = context.getApplicationContext();

        int max_cache_size = mAppContext.getResources().getInteger(R.integer.httpCacheMaxSizeMB);
        int max_stale_duration = mAppContext.getResources().getInteger(R.integer.maxHttpCacheMaxStaleDays);
        // Cache size is in MB and staleness in days, both from integer resources; note the
        // staleness argument comes before the size.
        mPTRequestor = new PassThruRequester(mAppContext, model.getConfiguration(), max_stale_duration, max_cache_size);
        mRequestHandlerMap = new HashMap<>();

        // Registers every EndpointSpec value before any request can be made.
        registerDefaultRequestHanders();
        mGson = mModel.getGson();
    }

    /**
     * Gets the {@link PassThruRequester} used by this Manager
     */
    public PassThruRequester getPassThruRequester() {
        return mPTRequestor;
    }
    public static PassThroughManager create(Model model, Context context) {
        mManager = new PassThroughManager(model, context);
        return mManager;
    }

    public static PassThroughManager get() {
        return mManager;
    }

    /**
     * Register parameters that apply to requests of the specified endpoint response class
     */
    public void registerEndpoint(EndpointConfiguration endpointHandler) {
        // Keyed by response class, so a second configuration with the same class replaces the
        // earlier one.
        mRequestHandlerMap.put(endpointHandler.getResponseClass(), endpointHandler);
    }

    /**
     * Request data from an endpoint based on it's predetermined endpoint ID, receive the results on the specified observer.
     * Will throw an illegal argument exception if the endpoint ID has not been previously registered with this manager.
     */
    public <T extends AppServerResponseV2> void requestAppServerData(Class responseClass, Observer<T> observer) {
        // No extra query parameters or headers are sent.
        requestAppServerData(responseClass, null,null, observer);
    }

    /**
     * Request data from an endpoint based on it's predetermined endpoint ID, also providing request parameters and headers,
     * and receive the results on the specified observer.
     * Will throw an illegal argument exception if the endpoint ID has not been previously registered with this manager.
     */
    public <T extends AppServerResponseV2> void requestAppServerData(Class responseClass, HashMap<String, String> additionalQueryParams, HashMap<String, String> additionalHeaders , Observer<T> observer) {

        // Only the configuration's path is used here; query parameters and headers come from the
        // caller's maps.
        EndpointConfiguration endptCfg = mRequestHandlerMap.get(responseClass);
        if (endptCfg == null) {
            // someone is trying to request an endpoint that was not previously registered.
            throw new IllegalArgumentException("Unregistered pass through response class: " + responseClass.getName());
        }

        mPTRequestor.get(endptCfg.getPath(), additionalQueryParams, additionalHeaders)
                .observeOn(Schedulers.io()) // send the work to an io thread
                .subscribeOn(Schedulers.io()) // specify the subscribe OnN/E/C and buffering to happen on an io thread as well
                .subscribe(getPassthroughResultObserver(endptCfg, observer)); // subscribe our passthrough observer, which normalizes errors and empty results

    }

    /**
     * Provide the data using as when an http POST would be performed and receive the results on the specified observer.
     * Will throw an illegal argument exception if the endpoint ID has not been previously registered with this manager.
     */
    public <T extends AppServerResponseV2> void postAppServerData(Class responseClass, String postData, HashMap<String, String> additionalQueryParams,
                                                                  HashMap<String, String> additionalHeaders , Observer<T> observer) {
        EndpointConfiguration endptCfg = mRequestHandlerMap.get(responseClass);
        if (endptCfg == null) {
            // someone is trying to request an endpoint that was not previously registered.
            throw new IllegalArgumentException("Unregistered pass through response class: " + responseClass.getName());
        }

        mPTRequestor.post(endptCfg.getPath(), additionalQueryParams, additionalHeaders, postData)
                .observeOn(Schedulers.io()) // send the work to an io thread
                .subscribeOn(Schedulers.io()) // specify the subscribe OnN/E/C and buffering to happen on an io thread as well
                .subscribe(getPassthroughResultObserver(endptCfg, observer)); // subscribe our passthrough observer, which normalizes errors and empty results
    }


    public <T extends AppServerResponseV2, V> void postAppServerData(Class responseClass, V postData, HashMap<String, String> additionalQueryParams,
                                                                     HashMap<String, String> additionalHeaderse, Observer<T> observer) {
        // convert to payload and use the String version
        String payloadJson = mGson.toJson(postData, postData.getClass());
        postAppServerData(responseClass, payloadJson, additionalQueryParams, additionalHeaderse, observer);
    }

    /**
     * Raw post to service
     */
    public void postAppServerData(String endpoint, String postData, HashMap<String, String> additionalQueryParams,
                                                                  HashMap<String, String> additionalHeaders , Observer<String> observer) {
        // The body reaches the observer as a plain string: no JSON parsing, no endpoint
        // registration and no disposal check. The endpoint is a raw path.
        mPTRequestor.post(endpoint, additionalQueryParams, additionalHeaders, postData)
                .subscribeOn(Schedulers.io()) // below observer to fire on io thread
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()) // observer on ui thread
                .subscribe(observer);
    }

    /**
     * Alternate approach to defining endpoints...
     */
    public <T extends AppServerResponseV2> void requestAppServerData(EndpointSpec endpoint, Observer<T> observer) {
       // Every EndpointSpec is registered in the constructor, so this lookup never fails for a
       // spec value.
       requestAppServerData(endpoint.getResponseClass(), observer);
    }

    private void registerDefaultRequestHanders() {
        for (EndpointSpec endpoint: EndpointSpec.values()){
            registerEndpoint(endpoint.getConfiguration());
        }
    }

    /**
     * Wrap the passed in observer to convert the {@link String} body response from the http requestor
     * into the JSON represented by the request's class then deliver it to the observer.
     *
     * If parsing the returned JSON throws (malformed response, or a null result object),
     * onError is emitted instead and the following onComplete is suppressed.
     * Results are only delivered if the final observer has not been disposed.
     */
    private <T extends AppServerResponseV2> Observer<String> getPassthroughResultObserver(final EndpointConfiguration endpoint,
                                                                                   final Observer<T> finalObserver) {
        return new Observer<String>() {
            // Set once parsing fails. Later onNext values are dropped and onComplete is not
            // forwarded, so the final observer ends with an error instead of completion.
            boolean _wasErrorP = false;
            // The final observer is subscribed to this relay once; every event is delivered through it.
            final PublishSubject<T> relay = PublishSubject.create();

            @Override
            public void onNext(String s) {
                if (!_wasErrorP) {
                    try {
                        // Unchecked cast. A body of "null" parses to a null object, and the next
                        // line then throws, which is reported as a parse failure.
                        final T responseObj = (T) mGson.fromJson(s, endpoint.getResponseClass());
                        responseObj.rawBody = s; // store the raw response body back in the object, in case it's needed later
                        CLog.d(TAG, "Received: " + s);
                        onNextExternal(responseObj);
                    }
                    catch (Exception e) {
                        _wasErrorP = true;
                        // some exception was thrown while parsing the input stream, just emit onError to the observer, and bail out
                        onErrorExternal(new Exception("Failed to parse JSON response: [" + s +"]" + e.toString()));
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                // Upstream errors are forwarded whether or not a parse error was already reported.
                onErrorExternal(t);
            }

            @Override
            public void onComplete() {
                // only forward onComplete if no parse error was reported from onNext
                if (!_wasErrorP) {
                    // Same delivery pattern as onNextExternal: completion is logged and dropped if
                    // the downstream was disposed.
                    Observable.create(new ObservableOnSubscribe<T>() {
                        @Override
                        public void subscribe(ObservableEmitter<T> e) {
                            // be careful that by this point, that the downstream subscribers may have lost interest (been disposed)
                            if (!e.isDisposed()) {
                                e.onComplete();
                            }
                            else {
                                CLog.d(TAG, "onComplete from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                            }
                        }
                    }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(relay);
                }
            }
// helper methods, this will ensure to only deliver data to finalObserver if it isn't disposed
            private void onNextExternal(final T obj) {
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> e) {
                        // be careful that by this point, that the downstream subscribers may have lost interest (been disposed)
                        if (!e.isDisposed()) {
                            e.onNext(obj);
                        }
                        else {
                            CLog.d(TAG, "Response to [" + endpoint.getPath() + "] discarded due to observer disposed ");
                        }
                    }
                }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(relay);

            }

            private void onErrorExternal(final Throwable t) {
                Observable.create(new ObservableOnSubscribe<T>() {
                    @Override
                    public void subscribe(ObservableEmitter<T> e) {
                        // be careful that by this point, that the downstream subscribers may have lost interest (been disposed)
                        if (!e.isDisposed()) {
                            e.onError(t);
                        }
                        else {
                            CLog.d(TAG, "Error from [" + endpoint.getPath() + "] discarded due to observer disposed ");
                        }
                    }
                }).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(relay);

            }

            @Override
            public void onSubscribe(Disposable d) {
                // subscribe the final observer once, before any event can arrive.
                relay.subscribe(finalObserver);
            }
        };
    }

    /**
     * Simple POJO to contain the 'paramters' of a request that the should be used with an endpoint
     */
    public static class EndpointConfiguration {
        private Class _responseClass;
        private String _endPointPath;
        private HashMap<String, String> _defaultQueryParams;
        private HashMap<String, String> _defaultRequestHeaders;

        /**
         * Default query parameters and headers stay null with this constructor.
         */
        public EndpointConfiguration(String path, Class responseClass) {
            _responseClass = responseClass;
            _endPointPath = path;
        }

        public EndpointConfiguration(String path, Class responseClass, HashMap<String, String> defaultQueryParams, HashMap<String, String> defaultRequestHeaders) {
            _responseClass = responseClass;
            _endPointPath = path;
            _defaultQueryParams = defaultQueryParams;
            _defaultRequestHeaders = defaultRequestHeaders;
        }

        public HashMap<String, String> getDefaultQueryParams() {
            return _defaultQueryParams;
        }

        public HashMap<String, String> getDefaultRequestHeaders() {
            return _defaultRequestHeaders;
        }

        public String getPath() {
            return _endPointPath;
        }

        public Class getResponseClass() {
            return _responseClass;
        }
    }

    /**
     * Defines the
     * 1. destination endpoint path of a request
     * 2. parser class for the response from that endpoint
     * 3. specifies any default parameters and headers that should be used in the request by default
     */
    public enum EndpointSpec {

        /**
         * Response classes must be unique across values: registration keys by class, so a
         * duplicate would overwrite an earlier path.
         */
        STREAKS("/mobile/v3/get_streaks", GetStreaksResponse.class),
        TRENDS("/mobile/v3/get_score_history", GetScoreHistoryResponse.class),
        PERSONALINSIGHTS("/mobile/v3/get_personal_insights_data", GetPersonalInsightsResponse.class);

        private Class responseClass;
        private String endpoint;
        private HashMap<String, String> defaultQueryParams;
        private HashMap<String, String> defaultRequestHeaders;

        EndpointSpec(String endpoint, Class responseClass) {
            this.responseClass = responseClass;
            this.endpoint = endpoint;
        }

        EndpointSpec(String endpoint, Class responseClass, HashMap<String, String> defaultQueryParams, HashMap<String, String> defaultRequestHeaders) {
            this.responseClass = responseClass;
            this.endpoint = endpoint;
            this.defaultQueryParams = defaultQueryParams;
            this.defaultRequestHeaders = defaultRequestHeaders;
        }

        public final String getPath() {
            return endpoint;
        }

        public final Class getResponseClass() {
            return responseClass;
        }

        public final EndpointConfiguration getConfiguration() {
            // A new configuration each call, sharing this constant's maps rather than copies.
            return new EndpointConfiguration(endpoint, responseClass, defaultQueryParams, defaultRequestHeaders);
        }
    }


}
