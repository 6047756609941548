/*
 * Base class for the model's managers. Each manager holds the application context, its owning
 * Model and, optionally, preferences for its own state. It tracks whether it is registered on the
 * shared event bus, which onStart and onStop switch on and off. Subclasses can guard entry points
 * with checkState and deliver results through postToUiThread. Objects are stored as Gson JSON
 * strings in preferences, and timestamps saved with saveRefreshTime let isRefreshNecessary decide
 * when data is stale.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BusNotRegisteredException;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.NotMainThreadException;
import com.talvario.drivewell.service.CLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public abstract class AbstractManager {
    private static final String TAG = "AbstractManager";

    final Context mContext;
    final Model mModel;
    /**
     * The preferences a manager keeps its own state in; null for managers built without them.
     */
    final SharedPreferences mPrefs;
    boolean mIsBusRegistered = false;

    public AbstractManager(Model model) {
        this(model, null);
    }

    public AbstractManager(Model model, SharedPreferences prefs) {
        mModel = model;
        // Keeps the application context rather than the one passed in, so a long-lived manager
        // does not hold on to a shorter-lived context such as an Activity.
        mContext = mModel.getContext().getApplicationContext();
        mPrefs = prefs;
    }

    /**
     * True when the time saved under key by saveRefreshTime is more than period ms ago, or none
     * was saved.
     */
    boolean isRefreshNecessary(String tag, String key, long period) {
        long last = mPrefs.getLong(key, 0);
        // A missing key reads as 0, so the difference is the whole current epoch time and a
        // refresh is needed. With period 60000 and a time saved 30000 ms ago, 30000 > 60000 is
        // false.
        boolean necessary = System.currentTimeMillis() - last > period;
        CLog.v(tag, "isRefreshNecessary " + key + "=" + necessary);
        return necessary;
    }

    void saveRefreshTime(String tag, String key) {
        mPrefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    void onStart() {
        // The flag keeps register and unregister paired, so a repeated onStart does not register
        // twice and a repeated onStop does not unregister an object that is not registered.
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
    }

    void onStop() {
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    /**
     * Throws instead of returning false, so a caller off the main thread or outside onStart/onStop
     * fails at once. The thread check comes first.
     */
    void checkState() {
        checkMainThread();
        checkBusRegistered();
    }

    void checkBusRegistered() {
        if (!mIsBusRegistered) {
            CLog.w(TAG, "checkBusRegistered");
            throw new BusNotRegisteredException();
        }
    }

    void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w(TAG, "checkMainThread");
            throw new NotMainThreadException();
        }
    }

    <T> void postToUiThread(final Callback<T> callback, final T data) {
        if (callback == null) {
            // short circuit
            return;
        }
        // On the main thread the callback runs synchronously before this method returns. From any
        // other thread it is queued on the model's main handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // immediate execution
            callback.post(data);
        } else {
            getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.post(data);
                }
            });
        }
    }

    public <T> T loadFromJson(String tag, String key, Type type) {
        SharedPreferences preferences = Sp.get();
        return loadFromJson(tag, preferences, key, type);
    }

    /**
     * A key with no stored string yields null. A string Gson cannot parse is removed from the
     * preferences so later loads do not fail again, and it also yields null, so callers cannot
     * tell missing data from corrupt data.
     */
    public <T> T loadFromJson(String tag,
                              SharedPreferences preferences,
                              String key,
                              Type type) {
        String data = preferences.getString(key, null);
        if (data == null) {
            // no SharedPrefs data
            return null;
        }
        T note;
        Gson gson = mModel.getGson();
        try {
            note = gson.fromJson(data, type);
        } catch (JsonSyntaxException e) {
            CLog.e(tag, "Could not parse " + key);

            SharedPreferences.Editor edit = preferences.edit();
            edit.remove(key);
            edit.apply();
            return null;
        }
        return note;
    }

    public void saveToJson(String tag, String key, Object object, Type type) {
        SharedPreferences.Editor edit = Sp.get().edit();
        saveToJson(tag, edit, key, object, type);
        edit.apply();
    }

    /**
     * Only writes into the given editor. The caller must apply it, which lets several values go
     * out in one edit. The overload above does this for the default preferences.
     */
    public void saveToJson(String tag, SharedPreferences.Editor edit, String key, Object object, Type type) {
        String data;
        Gson gson = mModel.getGson();
        data = gson.toJson(object, type);
        edit.putString(key, data);
    }

    public Model getModel() {
        return mModel;
    }

}
