/*
 * Boots the app process: it sets up crash reporting, builds the AppModel and PassThroughManager,
 * and ties the model's lifecycle to counters of live and foreground activities kept in an
 * activity-lifecycle callback. It then registers three configuration sources with a shared
 * ClientConfigurationManager: embedded resources, a remote company config and a user config. The
 * last two are cached in SharedPreferences and refreshed by a blocking GET run on an RxJava io
 * thread. Cached values are restored and fetches scheduled. Finally it creates analytics from the
 * resulting config, sets up the warning channel, and on Android P+ warns an authenticated user
 * whose app is background restricted.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.Device;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.app.configuration.ClientConfigException;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.app.configuration.JSONClientConfiguration;
import com.talvario.drivewell.app.configuration.ResourcesConfigProvider;
import com.talvario.drivewell.app.configuration.SharedPreferencesConfigProvider;
import com.talvario.drivewell.common.CMTUncaughtExceptionHandler;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.datamodel.PassThruRequester;
import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TelematicsServiceListener;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.util.AppAnalytics;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DwApplication extends MultiDexApplication {

    /**
     * Built near the end of onCreate and null until then, so code that runs earlier in startup
     * cannot use it.
     */
    public static AppAnalytics AppAnalyticsSingleton = null;
    private static final String TAG = "DwApplication";
    public static final String APP_PREFS_KEY = "UI_prefs";
    /**
     * Static so code outside this class reaches the same manager; it stays null until onCreate
     * assigns it.
     */
    public static ClientConfigurationManager mClientConfigManager;

    /**
     * Read once from the model during onCreate and not refreshed afterwards; within this class it
     * only gates the background-restriction check.
     */
    boolean mIsAuthenticated = false;

    private Context mContext;
    private Model mModel;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is configured before any other setup, ahead of the model and network
        // configuration below.
        initializeCrashlytics();

        // On an emulator the Device layer is switched to a fake environment, and a long toast
        // makes this visible to whoever is testing.
        if(isEmulator()){
            Device.setIsFakeEnvironment(true);
            Toast.makeText(this, "Running on emulator", Toast.LENGTH_LONG).show();
        }

        CmtService.init(this, TAG);

        // mContext is assigned before the model is built because DwServiceConfiguration's
        // component getters build ComponentNames from it.
        mContext = this;
        mPrefs = getSharedPreferences(APP_PREFS_KEY, MODE_PRIVATE);
        // Both configuration getters run here during onCreate, so a subclass that overrides them
        // must not rely on fields set later in this method.
        mModel = new AppModel(getApplicationContext(), getModelConfiguration(), getServiceConfiguration());
        // The remote and user config providers below reach this manager through
        // PassThroughManager.get() when they fetch, so it must exist before any fetch is
        // scheduled.
        PassThroughManager.create(mModel, this);

        mIsAuthenticated = getModel().isAuthenticated();

        // keep track of live activities so that we can correctly start/stop the model
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts activities between onActivityCreated and onActivityDestroyed; the model is
            // created and started on the 0 to 1 step and stopped and destroyed on the 1 to 0 step.
            // Opening activity A then B gives 1 then 2 with a single onCreate/onStart, and closing
            // both returns to 0 with a single onStop/onDestroy.
            int liveActivityCount = 0;
            // Counts resumed activities the same way, so onResume runs only on the 0 to 1 step and
            // onPause only when the count falls back to 0.
            int fgActivityCount = 0;

            private void log(String what) {
                CLog.v(TAG, what + " live=" + liveActivityCount + " fg=" + fgActivityCount);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (liveActivityCount == 0) {
                    mModel.onCreate(null);
                    mModel.onStart();
                }
                liveActivityCount += 1;
                log("onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (fgActivityCount == 0) {
                    mModel.onResume();
                }
                fgActivityCount += 1;
                log("onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Decremented before the check so that the last paused activity brings the count
                // to 0 and pauses the model.
                fgActivityCount -= 1;
                if (fgActivityCount == 0) {
                    mModel.onPause();
                }
                log("onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                liveActivityCount -= 1;
                if (liveActivityCount == 0) {
                    mModel.onStop();
                    mModel.onDestroy();
                }
                log("onActivityDestroyed");
            }
        });

        // Replaces the process-wide default for every HttpsURLConnection with a factory using a
        // 60000 ms handshake timeout and a session cache tied to the application context, so TLS
        // sessions can be resumed across connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLCertificateSocketFactory.getDefault(60000,
                new SSLSessionCache(getApplicationContext())));

        AppConfiguration.getConfiguration(this).enableVerboseLogcat(false);

        mClientConfigManager = new ClientConfigurationManager(this);

        // Each add call maps a bool or string resource to a config key whose name is itself a
        // string resource, so readers look values up with the same getString keys used here.
        mClientConfigManager.setConfigProvider(ConfigType.EMBEDDED_COMPANY_CONFIG, new ResourcesConfigProvider(this) {
            @Override
            protected void addDefaultKeys() {
                addBoolean(R.bool.enableFamilySharing, DwApplication.this.getString(R.string.mobile_config_key_group_sharing));
                addBoolean(R.bool.enablePersonalInsights, DwApplication.this.getString(R.string.mobile_config_key_personal_insights));
                addBoolean(R.bool.enableRewards, DwApplication.this.getString(R.string.mobile_config_key_enable_rewards));
                addBoolean(R.bool.enableToastForAnalytics, DwApplication.this.getString(R.string.mobile_config_key_toast_for_app_analytics));
                addString(R.string.rewards_json_configuration, DwApplication.this.getString(R.string.mobile_config_key_rewards_settings));
            }
        });


        // The remote company config is cached in the UI_prefs preferences, so mPrefs must already
        // be assigned at this point.
        mClientConfigManager.setConfigProvider(ConfigType.REMOTE_COMPANY_CONFIG, new SharedPreferencesConfigProvider(mPrefs) {
            @Override
            public ClientConfiguration fetchConfiguration() {
                // Fetch configuration values from the remote endpoint
                // and call saveConfiguration to persist them for next time.
                PassThruRequester pass = PassThroughManager.get().getPassThruRequester();

                try {

                    // Device model and OS release go out as request headers, filled in by the
                    // anonymous HashMap subclass's initializer block.
                    HashMap<String, String> headers = new HashMap<String, String>(){{
                        put("hardware_model", "" + Build.MODEL);
                        put("os_version", "" + Build.VERSION.RELEASE);
                    }};

                    PassThruRequester.SynchronousResponse synchronousResponse = pass.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                            "/mobile/v3/get_mobile_ui_config", headers, null, null);
                    String response = synchronousResponse.response;
                    // Only a 200 body is parsed, stamped with the current time and persisted; any
                    // other code throws, so the previously cached configuration stays as it was.
                    if (synchronousResponse.httpCode == HttpURLConnection.HTTP_OK) {

                        JSONClientConfiguration jsonClientConfiguration = new JSONClientConfiguration(response, ConfigType.REMOTE_COMPANY_CONFIG,System.currentTimeMillis());
                        saveConfiguration(jsonClientConfiguration);
                        return jsonClientConfiguration;

                    } else {
                        throw new RuntimeException("Failed to receive data");
                    }
                } catch (Exception e) {
                    // Every failure, including the non-200 case above and any error from
                    // JSONClientConfiguration, reaches the caller wrapped in a
                    // ClientConfigException.
                    throw new ClientConfigException(e);

                }


            }

            @Override
            public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {

                // Null callbacks are replaced by logging ones, so the subscribe call below always
                // has both handlers and errors never go unhandled.
                if (onSuccess == null)
                    onSuccess = (configuration) -> { CLog.i("SharedPreferencesConfigProvider", "Default onSuccess callback for fetchConfiguration for company config"); };

                if (onError == null)
                    onError = (Throwable t) -> { CLog.e("SharedPreferencesConfigProvider", "Default onError callback for fetchConfiguration for company config: " + t.toString(), t); };

                // subscribeOn moves the blocking fetchConfiguration onto an io thread, while
                // observeOn delivers onSuccess or onError on the main thread; the returned
                // Disposable lets the caller stop delivery.
                Disposable disposable = Observable.create(new ObservableOnSubscribe<ClientConfiguration>() {
                    @Override
                    public void subscribe(ObservableEmitter<ClientConfiguration> emitter) {
                        try {
                            ClientConfiguration config = fetchConfiguration();
                            emitter.onNext(config);
                            emitter.onComplete();
                        }
                        catch (Exception e) {
                            // Skipping onError after disposal keeps RxJava from routing an
                            // undeliverable error to its global error handler.
                            if (!emitter.isDisposed())
                                emitter.onError(e);
                        }
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(onSuccess, onError);

                return disposable;
            }

            @Override
            public boolean fetchIsSafeForMainthread() {
                return false;
            }
        });


        // The user config is cached in the Sp preferences rather than UI_prefs; its fetch calls
        // the same endpoint as the company config but tags the result USER_CONFIG before saving
        // it.
        mClientConfigManager.setConfigProvider(ConfigType.USER_CONFIG, new SharedPreferencesConfigProvider(Sp.get()) {
            @Override
            public ClientConfiguration fetchConfiguration() {
                // Fetch configuration values from the remote endpoint
                // and call saveConfiguration to persist them for next time.
                PassThruRequester pass = PassThroughManager.get().getPassThruRequester();

                try {

                    HashMap<String, String> headers = new HashMap<String, String>(){{
                        put("hardware_model", "" + Build.MODEL);
                        put("os_version", "" + Build.VERSION.RELEASE);
                    }};

                    PassThruRequester.SynchronousResponse synchronousResponse = pass.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                            "/mobile/v3/get_mobile_ui_config", headers, null, null);
                    String response = synchronousResponse.response;
                    if (synchronousResponse.httpCode == HttpURLConnection.HTTP_OK) {

                        JSONClientConfiguration jsonClientConfiguration = new JSONClientConfiguration(response, ConfigType.USER_CONFIG, System.currentTimeMillis());
                        saveConfiguration(jsonClientConfiguration);
                        return jsonClientConfiguration;

                    } else {
                        throw new RuntimeException("Failed to receive data");
                    }
                } catch (Exception e) {
                    throw new ClientConfigException(e);

                }


            }

            @Override
            public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {

                // Same fallback handlers as the company provider, differing only in log text.
                if (onSuccess == null)
                    onSuccess = (configuration) -> { CLog.i("SharedPreferencesConfigProvider", "Default onSuccess callback for fetchConfiguration for User config"); };

                if (onError == null)
                    onError = (Throwable t) -> { CLog.e("SharedPreferencesConfigProvider", "Default onError callback for fetchConfiguration for User config: " + t.toString(), t); };

                // Same threading as the company provider: a blocking fetch on an io thread, with
                // callbacks on the main thread.
                Disposable disposable = Observable.create(new ObservableOnSubscribe<ClientConfiguration>() {
                    @Override
                    public void subscribe(ObservableEmitter<ClientConfiguration> emitter) {
                        try {
                            ClientConfiguration config = fetchConfiguration();
                            emitter.onNext(config);
                            emitter.onComplete();
                        }
                        catch (Exception e) {
                            if (!emitter.isDisposed())
                                emitter.onError(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(onSuccess, onError);

                return disposable;
            }

            @Override
            public boolean fetchIsSafeForMainthread() {
                return false;
            }
        });


        // Tell the ClientConfigurationManager that we want to use the cached embedded company
        // configuration as the Active configuration
        mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.EMBEDDED_COMPANY_CONFIG);


        // For the remote company configuration and the cached Active config,
        // ONLY restore the remote company config to the active config
        // if it exists.  If it does, also schedule a fetch.  If it doesn't,
        // schedule a fetch of the remote company config.
        boolean restored = mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.REMOTE_COMPANY_CONFIG);


        //Restore the user config if it exists, then also schedule a fetch
        mClientConfigManager.tryRestoreCachedConfigToActive(ConfigType.USER_CONFIG);
        // restored reflects only whether a cached remote company config existed; the result of the
        // user restore does not affect which fetch is scheduled.
        if (!restored) {
            // Remote company config doesn't exist yet, schedule a fetch
            mClientConfigManager.scheduleFetch(ConfigType.REMOTE_COMPANY_CONFIG);
        } else {
            // Company config is already active, so we can schedule fetches for all configs
            mClientConfigManager.scheduleFetch();
        }

        // Unboxing expects a non-null Boolean; the embedded provider supplies this key from
        // R.bool.enableToastForAnalytics, and a null here would throw a NullPointerException.
        boolean enableToast = mClientConfigManager.getBoolean(
                getString(R.string.mobile_config_key_toast_for_app_analytics)).booleanValue();

        // Created after the configuration restore, so the toast flag reflects cached or embedded
        // values at startup.
        AppAnalyticsSingleton = new AppAnalytics(getApplicationContext(), enableToast);

        // Called for its side effect; the returned value is discarded.
        MarketingMaterialsManager.get(mContext);

        // Channels exist only from Android O; the background-restriction warning below posts to
        // the channel created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannels();
        }

        // Runs only on Android P+, where isBackgroundRestricted exists. Power-save mode and an
        // existing battery-optimization exemption each return without notifying; since this is the
        // last block of onCreate, those returns skip nothing else.
        if (mIsAuthenticated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager.isBackgroundRestricted()) {
                PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
                if (powerManager.isPowerSaveMode()) {
                    CLog.w(TAG, "App is background restricted but device is currently in power save mode. Ignoring.");
                    return;
                }

                if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    CLog.w(TAG, "App is background restricted but already ignoring battery optimizations");
                    return;
                }
                //User has disabled background operation for the app. Display warning notification.
                displayBackgroundRestrictedNotification();
            }
        }
    }

    @RequiresApi(23)
    private void displayBackgroundRestrictedNotification() {
        Intent intent;
        String message;
        // With the permission granted, the intent asks the system directly to exempt this package;
        // otherwise it opens the general battery-optimization settings list, where the user must
        // find the app.
        if (ContextCompat.checkSelfPermission(this, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                == PackageManager.PERMISSION_GRANTED) {
            intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    .setData(Uri.parse("package:" + mContext.getPackageName()));
            // The format string takes the app name in two placeholders, so it is passed twice.
            message = String.format(getString(R.string.background_restricted_warning_message_with_permission), getString(R.string.app_name), getString(R.string.app_name));
        } else {
            intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            message = String.format(getString(R.string.background_restricted_warning_message_without_permission), getString(R.string.app_name), getString(R.string.app_name));
        }
        // Tapping the notification opens whichever settings screen was chosen above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Posts to CMT_WARNING_CHANNEL, which must match the id created in
        // setupNotificationChannels; on O+ a notification sent to a missing channel is not shown.
        // Auto-cancel removes it once tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "CMT_WARNING_CHANNEL")
                .setSmallIcon(R.drawable.service_warning)
                .setContentTitle(getString(R.string.trip_recording_suspended))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A fixed id means a repeated warning replaces the earlier one instead of stacking.
        notificationManager.notify(8888, mBuilder.build());
    }


    @RequiresApi(Build.VERSION_CODES.O)
    void setupNotificationChannels() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final String warningChannelName = getString(R.string.warning_channel_name);
        String warningChannelDescription = getString(R.string.warning_channel_description);
        // Running this on every launch is harmless, because creating a channel that already exists
        // only updates its name and description.
        NotificationChannel warningChannel = new NotificationChannel("CMT_WARNING_CHANNEL",
                warningChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        warningChannel.setDescription(warningChannelDescription);
        notificationManager.createNotificationChannel(warningChannel);
    }

    public boolean isReleaseMode() {
        // The build type comes from the cmt_release_mode string resource; any value other than
        // "release" counts as non-release.
        return getString(R.string.cmt_release_mode).equals("release");
    }

    /**
     * @return the model configuration
     */
    protected ModelConfiguration getModelConfiguration() {
        // The service class comes from getServiceClass, and the initial-location and add-friends
        // flags come from bool resources; the setters are chained on the same configuration.
        ModelConfiguration config = new ModelConfiguration();
        Resources res = getResources();
        config.setServiceClass(getServiceClass()).setSendUsersInitialLocation(res.getBoolean(R.bool.sendUsersInitialLocation)).setEnableAddFriends(res.getBoolean(R.bool.enableAddFriends));

        // Non-release builds attach a listener that only logs model events at verbose level.
        if(!isReleaseMode())
            config.setListener(new SimpleTelematicsServiceListener());

        return config;

    }

    protected ServiceConfiguration getServiceConfiguration() {
        return new DwServiceConfiguration();
    }

    /**
     * Supplies the service layer with its endpoint, release flag and component names, all read
     * from this application's resources and context.
     */
    class DwServiceConfiguration extends ServiceConfiguration {

        @Override
        public String getEndpoint() {
            return DwApplication.this.getString(R.string.cmt_endpoint);
        }

        @Override
        public boolean isReleaseMode() {
            // Uses the same test as the outer isReleaseMode.
            return DwApplication.this.getString(R.string.cmt_release_mode).equals("release");
        }

        @Override
        public ComponentName getTripRecordingService() {
            // Built from getServiceClass, so a subclass that returns another service class changes
            // the recording component as well.
            return new ComponentName(mContext, getServiceClass().getName());
        }

        @Override
        public ComponentName getAnomalyReceiver() {
            return new ComponentName(mContext, ServiceNotificationReceiver.class);
        }

        @Override
        public String getCmtApiKey() {
            return null;
        }
    }

    class SimpleTelematicsServiceListener implements TelematicsServiceListener {

        @Override
        public void onRecordingLevelChanged(RecordingLevel recordingLevel) {
            CLog.v(TAG, "onRecordingLevelChanged " + recordingLevel);
        }

        @Override
        public void onTagStateChange(TagStateChange tagState) {
            CLog.v(TAG, "onTagStateChange " + tagState);
        }

        @Override
        public void onTripListChanged(List<TripSummary> tripList) {
            CLog.v(TAG, "onTripListChanged " + tripList);
        }

        @Override
        public void onBatteryStateChange(BatteryState batteryState) {
            CLog.v(TAG, "onBatteryStateChange " + batteryState);
        }
    }

    private void initializeCrashlytics() {
        // The kit is built disabled whenever isCrashlyticsEnabled returns false; with the current
        // true return, the Fabric branch below runs.
        final CrashlyticsCore kit = new CrashlyticsCore.Builder().disabled(!isCrashlyticsEnabled()).build();


        if(isCrashlyticsEnabled()) {

            final Fabric crashlytics = new Fabric.Builder(this).kits(new Crashlytics.Builder().core(kit).build()).initializationCallback(new InitializationCallback<Fabric>() {
                @Override
                public void success(Fabric crashlyticsResult) {
                    CLog.i(TAG, "initialized crashlytics");
                    // The uncaught-exception handler is installed only after Fabric reports
                    // success; the failure path only logs and installs nothing.
                    CMTUncaughtExceptionHandler.install();
                }

                @Override
                public void failure(Exception e) {
                    CLog.e(TAG, "Failed to install Crashlytics", e);
                }
            }).build();
            Fabric.with(crashlytics);
        }else{
            // Without Crashlytics the handler is installed right away.
            CMTUncaughtExceptionHandler.install();
        }
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * Returns the UI_prefs preferences, not the default ones, and is null before onCreate runs.
     */
    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    /**
     * Used by both getModelConfiguration and DwServiceConfiguration, so overriding it changes the
     * recording service everywhere.
     */
    public Class getServiceClass() {
        return DwService.class;
    }

    public static boolean isEmulator()
    {
        // Returns true when any one Build field matches an emulator or generic-image naming
        // pattern; a real device reporting such values is treated as an emulator too.
        return  Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);

    }

    /**
     * Public and non-final, so a subclass can return false to skip Fabric and install only the
     * exception handler.
     */
    public boolean isCrashlyticsEnabled() {
        return true;
    }
}
