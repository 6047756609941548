/*
 * Central Model implementation that creates or obtains each manager once in the constructor and
 * drives them through the host's lifecycle calls. onStart registers the model on the bus, starts
 * every manager, launches a background HeartbeatThread and triggers a sync. onStop unregisters,
 * stops the managers, quits that thread and clears mHandler. While mHandler is set, the heartbeat
 * runnable re-posts itself every 10 s. Only between onResume and onPause does it call the service
 * and trip managers' heartbeats and post Heartbeat.FOREGROUND on the bus. mHandler is shared
 * between the heartbeat thread and callers, so every access to it is synchronized on the model.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.datamodel.UserManager;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Heartbeat;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceUtils;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.Random;

public class AppModel implements Model {
    protected static final String PREF_FILE_KEY = "CMT_prefs";

    public static final String RESULTS_DIR_NAME = "results";

    private static final String TAG = "AppModel";

    final ServiceConfiguration mServiceConfiguration;
    final Configuration mConfig;
    final Context mContext;
    /**
     * Alias for this, used as the lock guarding mHandler so that HeartbeatThread and the anonymous
     * mHeartbeat synchronize on the same object.
     */
    final AppModel mAppModel;

    final RemoteTaskScheduler mRemoteTaskScheduler;

    final AccountManager mAccountManager;
    final ScoreManager mScoreManager;
    final TripManager mTripManager;
    final VehicleTagsManager mVehicleManager;
    final VehicleTagsManagerV1 mVehicleManagerV1;
    final TelematicsServiceManager mServiceManager;
    final FriendManager mFriendManager;
    final LeaderboardManager mLeaderboardManager;
    final DeviceSettingsManager mPushManager;
    final SupportManager mSupportManager;
    final DeviceStateManager mDeviceStateManager;
    final SocialMessagesManager mSocialMessagesManager;
    final MarketingManager mMarketingManager;
    final ModelConfiguration mModelConfig;

    boolean mIsBusRegistered = false;

    /**
     * Handler on the heartbeat thread's looper. It is null before that looper is prepared and
     * after onStop, and a null value is what stops the heartbeat from re-posting.
     */
    Handler mHandler;

    /**
     * Bound to the main looper at construction. postToUiThread in the managers uses it to reach
     * the UI thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    HeartbeatThread mHeartbeatThread = null;
    boolean mIsForeground = false;

    static final long HEARTBEAT_PERIOD_MS = 10 * 1000;

    public static final Random random = new Random();

    public AppModel(Context context, ModelConfiguration modelConfig,
                    ServiceConfiguration defaultServiceConfiguration) {
        dumpThreadInfo("ctor");

        mAppModel = this;

        mModelConfig = modelConfig;
        mContext = context;
        mConfig = AppConfiguration.getConfiguration(context);
        // The default service configuration goes through the app configuration's customizeService
        // before it is stored, so getters see it only after that call.
        mConfig.customizeService(defaultServiceConfiguration);
        mServiceConfiguration = defaultServiceConfiguration;

        mRemoteTaskScheduler = RemoteTaskScheduler.get(context);

        mAccountManager = new AccountManager(this);
        mScoreManager = new ScoreManager(this);

        mTripManager = new TripManager(this);

        // The vehicle tags manager is the trip manager's own instance, not a new one, yet this
        // model still starts and stops it separately.
        mVehicleManager = mTripManager.getVehicleManager();

        mVehicleManagerV1 = new VehicleTagsManagerV1(this);

        mServiceManager = new TelematicsServiceManager(this);

        mFriendManager = new FriendManager(this);

        mLeaderboardManager = new LeaderboardManager(this);

        mPushManager = new DeviceSettingsManager(this);

        mSupportManager = new SupportManager(this);

        mDeviceStateManager = new DeviceStateManager(this);

        // These two managers get the default preferences, so their isRefreshNecessary and
        // saveRefreshTime have storage. The managers above are built without preferences.
        mSocialMessagesManager = new SocialMessagesManager(this, Sp.get(context));
        mMarketingManager = new MarketingManager(this, Sp.get(context));
    }

    public void dumpThreadInfo(String prefix) {
        long threadId = Thread.currentThread().getId();
        String name = Thread.currentThread().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dumpThreadInfo("onCreate");

        mServiceManager.onCreate();

        Locale locale = Locale.getDefault();
        long userID = mConfig.getUserID();

        CLog.i(TAG, "userID=" + userID + " locale=" + locale.toString());
    }

    @Override
    public void onResume() {
        // Read on the heartbeat thread to decide whether a tick does foreground work.
        mIsForeground = true;
        mServiceManager.onResume();
        mTripManager.onResume();
        mMarketingManager.onResume();
    }

    @Override
    public void onPause() {
        mIsForeground = false;
        mServiceManager.onPause();
    }

    @Override
    public void onStart() {
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }

        mServiceManager.onStart();

        mPushManager.onStart();

        mAccountManager.onStart();
        mScoreManager.onStart();
        mFriendManager.onStart();
        mLeaderboardManager.onStart();
        mVehicleManager.onStart();
        mVehicleManagerV1.onStart();
        mTripManager.onStart();

        mSupportManager.onStart();
        mSocialMessagesManager.onStart();
        mMarketingManager.onStart();

        mDeviceStateManager.onStart();

        // start up the heartbeat mechanism for the managers
        mHeartbeatThread = new HeartbeatThread();
        // A new thread is created on every onStart. Its handler exists only once onLooperPrepared
        // runs, so heartbeatNow does nothing until then.
        mHeartbeatThread.start();

        // sync after the bus is registered
        Syncher syncher = Syncher.get(getContext());
        syncher.sync(new SyncCallback() {
            @Override
            public void finished(boolean reschedule) {
                CLog.i(TAG, "syncher finished needsReschedule=" + reschedule);
            }
        });

        // record when the app was foregrounded
        ServiceUtils.updateAppForegroundedMillis(mContext);
    }

    @Override
    public void onStop() {
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
        mDeviceStateManager.onStop();
        mServiceManager.onStop();

        mAccountManager.onStop();
        mScoreManager.onStop();
        mFriendManager.onStop();
        mLeaderboardManager.onStop();
        mVehicleManager.onStop();
        mVehicleManagerV1.onStop();
        mTripManager.onStop();

        mPushManager.onStop();

        mSupportManager.onStop();
        mSocialMessagesManager.onStop();
        mMarketingManager.onStop();

        // Quitting the looper drops any pending heartbeat. Clearing mHandler below also stops a
        // heartbeat already running from re-posting and makes heartbeatNow a no-op.
        if (mHeartbeatThread != null) {
            mHeartbeatThread.quit();
        }
        synchronized (mAppModel) {
            if (mHandler != null) {
                mHandler = null;
            }
        }
    }

    /**
     * Runs an extra heartbeat right away on the heartbeat thread. Because the runnable removes
     * pending copies before re-posting, the 10 s schedule restarts from this call.
     */
    void heartbeatNow() {
        synchronized (mAppModel) {
            if (mHandler != null) {
                mHandler.post(mHeartbeat);
            }
        }
    }

    class HeartbeatThread extends HandlerThread {
        HeartbeatThread() {
            super("AppModel");
        }

        @Override
        protected void onLooperPrepared() {
            Thread.currentThread().setName("HeartbeatThread");

            synchronized (mAppModel) {
                // The handler is created here, on the heartbeat thread, so the runnable executes
                // there. The first tick comes 500 ms after the looper is ready rather than a full
                // period later.
                mHandler = new Handler(getLooper());
                mHandler.postDelayed(mHeartbeat, 500);
            }
        }
    }

    // periodic heartbeat, re-posted while the handler is alive
    private Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            synchronized (mAppModel) {
                // A tick queued before onStop cleared the handler ends here without doing any
                // work.
                if (mHandler == null) {
                    return;
                }
            }

            // Called on every tick, whether or not the app is in the foreground.
            CmtService.init(mContext, "AppModel", "heartbeat");

            // only when we are foreground
            if (isForeground()) {
                if (mServiceManager != null) {
                    mServiceManager.heartbeat();
                }
                if (mTripManager != null) {
                    mTripManager.heartbeat();
                }
                BusProvider.getInstance().post(Heartbeat.FOREGROUND);
            }

            synchronized (mAppModel) {
                if (mHandler != null) {
                    // Removing first leaves at most one pending heartbeat, even after heartbeatNow
                    // added another. Example: with a tick pending at t=10 s, heartbeatNow at t=3 s
                    // cancels it and schedules the next one for t=13 s.
                    mHandler.removeCallbacks(mHeartbeat);
                    mHandler.postDelayed(mHeartbeat, HEARTBEAT_PERIOD_MS);
                }
            }
        }
    };

    @Override
    public boolean isForeground() {
        return mIsForeground;
    }

    @Override
    public void onDestroy() {
        if (mHeartbeatThread != null) {
            // Only interrupts the thread. Stopping its looper and clearing the handler is left to
            // onStop.
            mHeartbeatThread.interrupt();
        }
    }

    @Override
    public Configuration getConfiguration() {
        return mConfig;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return mServiceManager;
    }

    @Override
    public MarketingManager getMarketing() {
        return mMarketingManager;
    }

    @Override
    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    @Override
    public ScoreManager getScoreManager() {
        return mScoreManager;
    }

    @Override
    public TripManager getTripManager() {
        return mTripManager;
    }

    @Override
    public FriendManager getFriendManager() {
        return mFriendManager;
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return mLeaderboardManager;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return mPushManager;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return mRemoteTaskScheduler;
    }

    @Override
    public SupportManager getSupportManager() {
        return mSupportManager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return mVehicleManager;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return mVehicleManagerV1;
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return mModelConfig;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void toast(String tag, String message, int duration) {
        CLog.i(tag, "toast: " + message);
        Toast.makeText(getContext(), message, duration).show();
    }

    @Override
    public boolean isAuthenticated() {
        return mConfig.isAuthenticated();
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE)).
                getActiveNetworkInfo();
        // Returns false when there is no active network, not only when the active one is
        // disconnected.
        return info != null && info.isConnected();
    }

    @Override
    public Gson getGson() {
        return GsonHelper.getGson();
    }

    /**
     * Otto delivers this only while the model is registered, between onStart and onStop. Only
     * DEREGISTERED triggers deauthorization, and every other state is ignored.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange stateChange) {
        switch(stateChange) {
            case DEREGISTERED:
                UserManager userManager = UserManager.get(mContext);
                userManager.deauthorize();
                break;
        }
    }

    @Override
    public Handler getMainHandler() {
        return mMainHandler;
    }
}
