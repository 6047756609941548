/*
 * Abstract Android service that builds a subclass-supplied CmtServiceListener and a
 * TelematicsManager in onCreate, then forwards start commands, memory trims and destruction to the
 * manager. It returns START_STICKY. It also holds process-wide static helpers: a run-once
 * initialization of logging, the filter engine, first-install jobs and a background
 * activity-transition setup; a lazily built shared Gson and Random; toasts posted to the main
 * thread; and a network check. The static sIsRunning flag follows onCreate and onDestroy, and the
 * process-wide init is called before the listener and manager are created.
 */
package com.talvario.drivewell.api;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.ServiceUtils;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.bgtripdetector.BgTripUtils;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

@SuppressWarnings("UnusedParameters")
public abstract class CmtService extends Service {
    private static final String TAG = "CmtService";
    private static final String INIT_TRIGGER = "-INIT";
    private static boolean LOG_INIT_TRIGGER;
    private static Gson _sGson;
    private static Random sRandom;
    /**
     * Set once under the class lock and never cleared, so the body of _init runs at most once per
     * process.
     */
    private static boolean _initialized;
    /**
     * Set true at the start of onCreate and false only after the manager and listener are torn
     * down in onDestroy.
     */
    private static boolean sIsRunning;
    private CmtServiceListener mListener;
    private TelematicsManager mManager;
    /**
     * Logs only changes to the four service/receiver component keys and ignores a null key. It is
     * attached and detached through the two private register helpers below.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public final void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            if (key != null) {
                if (key.equals("TRIP_RECORDING_SERVICE_PACKAGE")
                        || key.equals("TRIP_RECORDING_SERVICE_CLASS")
                        || key.equals("ANOMALY_RECEIVER_PACKAGE")
                        || key.equals("ANOMALY_RECEIVER_CLASS")) {
                    CLog.i("SpCh", "LM_DEBUG key " + key + " value="
                            + sharedPreferences.getString(key, null));
                }

            }

        }
    };

    public CmtService() {
    }

    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
        // Process-wide init comes first, so CLog is initialized before the listener and manager
        // are built here; init returns early if another entry point already ran it.
        init(this, TAG, "onCreate");
        toast(this, TAG, "Started driving monitor", false);
        // The listener must exist before the manager, because the manager takes it in its
        // constructor.
        mListener = createListener(this);
        mManager = new TelematicsManager(this, mListener);
        mManager.onCreate();
    }

    @NonNull
    public abstract CmtServiceListener createListener(CmtService cmtService);

    public CmtServiceListener getListener() {
        return mListener;
    }

    public void onDestroy() {
        super.onDestroy();
        toast(this, TAG, "Stopping foreground service", false);
        // The manager is stopped before the listener, whose onDestroy logs the ON_DESTROY state.
        mManager.onDestroy();
        mListener.onDestroy();
        sIsRunning = false;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    public static synchronized boolean isInDrive() {
        return TelematicsManager.isInDrive();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onRebind(Intent intent) {
    }

    public void onTrimMemory(int level) {
        mManager.onTrimMemory(level);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mManager.onStartCommand(intent, flags, startId);
        // With START_STICKY, Android recreates the service after the process is killed and may
        // call onStartCommand with a null intent, which the manager then receives.
        return START_STICKY;
    }

    /**
     * Built once under the class lock and shared. Date and TimeZone each get a custom serializer
     * and deserializer, and the naming policy maps a field such as tagMacAddress to the JSON key
     * tag_mac_address.
     */
    public static synchronized Gson getGson() {
        if (_sGson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
            gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            _sGson = gsonBuilder.create();
        }
        return _sGson;
    }

    /**
     * Posts to the main looper, so it can be called from any thread. The message is always logged.
     * The toast is shown only if the configuration allows toasts, and the 3000 ms vibration runs
     * only when requested and the VIBRATE permission is granted.
     */
    public static void toast(final Context context, final String tag, final String msg, final boolean vibrate) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public final void run() {
                CLog.i(tag, "toast " + msg);
                if (AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    if (vibrate && ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(3000);
                    }
                }
            }
        });
    }

    /**
     * One Random instance shared by all callers, created on first use under the class lock.
     */
    public static synchronized Random getRandom() {
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }

    /***
     * Intializes the {@link CLog} and the {@link FilterEngineHolder} and invokes background
     * initialization tasks such as {@link BgTripUtils#createUserActivityTransitions(String, Context)}
     * @param context the {@link Context} used for initialization
     * @param tag the {@link String} tag label
     * @param trigger the {@link String} log message
     */
    public static void init(@NonNull Context context, @NonNull String tag, String trigger) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            CLog.i(tag + INIT_TRIGGER, (null == trigger) ? "null trigger" : trigger);
        }
    }

    /***
     * Intializes the {@link CLog} and the {@link FilterEngineHolder} and invokes background
     * initialization tasks such as {@link BgTripUtils#createUserActivityTransitions(String, Context)}
     * @param context the {@link Context} used for initialization
     * @param tag the {@link String} tag label
     */
    public static void init(@NonNull Context context, @NonNull String tag) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            CLog.i(tag + INIT_TRIGGER, "null trigger");
        }
    }

    /***
     * Intializes the {@link CLog} and the {@link FilterEngineHolder} and invokes background
     * initialization tasks such as {@link BgTripUtils#createUserActivityTransitions(String, Context)}
     * @param context the {@link Context} used for initialization
     * @param tag - the {@link String} tag label
     * @param intent - the {@link Intent}
     */
    public static void init(@NonNull Context context, @NonNull String tag, Intent intent) {
        _init(context, tag);
        if (LOG_INIT_TRIGGER) {
            CLog.i(tag + INIT_TRIGGER, intent != null ? StringUtils.getString(intent) : "null intent");
        }
    }

    /***
     * Intializes the {@link CLog} and the {@link FilterEngineHolder} and invokes background
     * initialization tasks such as {@link BgTripUtils#createUserActivityTransitions(String, Context)}
     * @param context the {@link Context} used for initialization
     * @param tag the {@link String} tag label
     */
    private static void _init(@NonNull Context context, @NonNull String tag) {
        // The flag is set before the work below and outside any wait, so a concurrent second
        // caller returns at once, possibly before the first caller has finished initializing.
        synchronized (CmtService.class) {
            if (_initialized) {
                return;
            }
            _initialized = true;
        }
        CLog.init(context);
        CLog.i(tag, "init pid=" + Process.myPid());
        FilterEngineHolder.get(context);
        // The preference defaults to true, so this block runs on the first init after install and
        // then records false; apply() writes asynchronously.
        if (Sp.get(context).getBoolean("SDK_FIRST_INSTALL", true)) {
            Sp.get().edit().putBoolean("SDK_FIRST_INSTALL", false).apply();
            ServiceUtils.scheduleBackgroundJobs(TAG, context);
            TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.APP_INSTALLED);
        }

        // Runs the activity-transition setup on an AsyncTask background thread, so init itself
        // does not block on it.
        new CreateUserActivityTransitionsTask(context).execute();
    }

    /**
     * Same behavior as the tagged overload, logging under this class's TAG.
     */
    public static void toast(Context context, final String msg, final boolean vibrate) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public final void run() {
                CLog.i(TAG, "toast " + msg);
                if (AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    if (vibrate && ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                        v.vibrate(3000);
                    }
                }
            }
        });
    }

    /**
     * True only when an active network exists and reports connected. Any exception, such as one
     * from a missing network-state permission, is logged and yields false.
     */
    public static boolean isAnyNetworkAvailable(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            ret = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            CLog.e(TAG, "isAnyNetworkAvailable", e);
        }

        return ret;
    }

    private static void registerPreferencesListener(Context context) {
        Sp.get(context).registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    private static void unregisterPreferencesListener(Context context) {
        Sp.get(context).unregisterOnSharedPreferenceChangeListener(mPrefsListener);
    }

    static class CreateUserActivityTransitionsTask extends AsyncTask<Void,Void,Void> {

        private final Context context;

        CreateUserActivityTransitionsTask(Context context) {
            // Keeps the application context rather than the caller's, so the task does not hold a
            // service or activity while it runs.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BgTripUtils.createUserActivityTransitions(TAG, context);
            return null;
        }
    }

    public static void shutdown() {
    }
}
