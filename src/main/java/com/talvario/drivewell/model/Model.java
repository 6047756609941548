/*
 * Declares the application-wide model contract: lifecycle hooks named like Android activity
 * callbacks, accessors for the shared managers, configuration, Gson instance and Context, plus
 * queries for foreground, authentication and network state and helpers for the main-thread
 * Handler, the current time and toast messages.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.google.gson.Gson;

public interface Model {

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onTrimMemory(int level);

    Configuration getConfiguration();

    Gson getGson();

    Context getContext();

    ScoreManager getScoreManager();
    
    TripManager getTripManager();

    TelematicsServiceManager getServiceManager();

    DeviceSettingsManager getDeviceSettingsManager();

    SupportManager getSupportManager();

    FriendManager getFriendManager();

    LeaderboardManager getLeaderboardManager();

    AccountManager getAccountManager();

    /**
     * Marked deprecated; the next accessor returns the non-V1 vehicle tags manager type.
     */
    @Deprecated
    VehicleTagsManagerV1 getVehicleTagsManagerV1();
    VehicleTagsManager getVehicleTagsManager();

    RemoteTaskScheduler getTaskScheduler();

    MarketingManager getMarketing();

    boolean isForeground();

    boolean isAuthenticated();

    boolean isNetworkAvailable();

    Handler getMainHandler();

    long getTime();

    void toast(String message, String location, int duration);

    ModelConfiguration getModelConfig();

}
