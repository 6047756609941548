/*
 * A minimal implementation of the app's model: it holds the context, app configuration, remote
 * task scheduler and preferences, and answers the Model interface directly. Every optional manager
 * getter returns null here, so code that uses this model must handle absent managers. Lifecycle
 * callbacks mostly do nothing; onStart and onStop register and unregister the model on the shared
 * event bus. Helpers cover network checks, toasts, a main-thread handler and a Gson instance
 * configured for the app server's JSON.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.types.AppServerErrorCode;
import com.talvario.drivewell.datamodel.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

/**
 * Model that just has a few services, but no sign in, etc.
 */

public class SimpleModel implements Model {
    private static final String TAG = "SimpleModel";

    final Context mContext;
    final Configuration mConfig;
    final RemoteTaskScheduler mRemoteTaskScheduler;
    /**
     * Bound to the main looper, so anything posted through getMainHandler runs on the UI thread,
     * whichever thread built the model.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The SDK preferences, where the managers of this model keep their state.
     */
    final SharedPreferences mPrefs;

    /**
     * Configuration, scheduler and preferences are looked up once here and reused for the model's
     * lifetime, so callers share these objects rather than fetching their own.
     */
    public SimpleModel(Context context) {
        mContext = context;
        mConfig = AppConfiguration.getConfiguration(mContext);
        mRemoteTaskScheduler = RemoteTaskScheduler.get(mContext);
        mPrefs = Sp.get(mContext);
    }

    /**
     * A plain model runs no marketing manager; subclasses that do return it here.
     */
    public MarketingManager getMarketing() {
        return null;
    }

    public void onCreate(Bundle param1) {
        CLog.i(TAG, "userID=" + mConfig.getUserID());
    }

    public void onStart() {
        // Must stay paired with the unregister in onStop, so bus events only reach the model
        // between start and stop.
        BusProvider.getInstance().register(this);
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle param) {
    }

    public void onPause() {
    }

    public void onStop() {
        BusProvider.getInstance().unregister(this);
    }

    public void onDestroy() {
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    public ModelConfiguration getModelConfig() {
        return null;
    }

    public Context getContext() { return mContext; }

    /**
     * These manager getters return null in this model, so callers must null-check them before use.
     */
    public DeviceSettingsManager getDeviceSettingsManager() {
        return null;
    }

    public TelematicsServiceManager getServiceManager() {
        return null;
    }

    public SupportManager getSupportManager() {
        return null;
    }


    public RemoteTaskScheduler getTaskScheduler() {
        return mRemoteTaskScheduler;
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    public void onTrimMemory(int level) {
    }

    public void toast(String tag, String text, int duration) {
        // The text is logged before it is shown, so it still appears in the log after the toast
        // disappears.
        CLog.i(tag, "toast: " + text);
        Toast.makeText(mContext, text, duration).show();

    }
    public boolean isAuthenticated() {
        return mConfig.isAuthenticated();
    }

    public boolean isForeground() {
        return false;
    }

    /** @return true if connected to a data source (current data connection +/- wifi) */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, for example when all radios are off, this returns null, so the
        // null check comes before isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; a network that is
        // still connecting yields false.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public AccountManager getAccountManager() {
        return null;
    }

    @Override
    public FriendManager getFriendManager() {
        return null;
    }

    @Override
    public ScoreManager getScoreManager() {
        return null;
    }

    @Override
    public TripManager getTripManager() {
        return null;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return null;
    }

    @Override
    public com.talvario.drivewell.model.VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return null;
    }

    /**
     * Builds a new Gson on every call instead of caching one, so registered adapters and settings
     * come only from this method.
     */
    public Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());

        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());

        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());

        // Field names convert from camelCase to snake_case, for example a field named userEmail is
        // read and written as user_email.
        return gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    @Override
    public Handler getMainHandler() {
        return mMainHandler;
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return null;
    }
}
