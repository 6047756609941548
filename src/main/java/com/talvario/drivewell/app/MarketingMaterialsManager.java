/*
 * Keeps marketing materials, and for authenticated configurations target view contents, in memory,
 * backed by JSON strings in a private SharedPreferences file, and refreshes both from the server.
 * The first get() creates the single instance and runs setupOnBackgroundThread on a pool thread.
 * That method schedules periodic refreshes, loads the cached values, moving them over from the
 * older Sp preferences if needed, and fetches from the server when the data is not ready or the
 * app version has changed. resolve, fill and getTargetViewContent serve lookups and load the cache
 * on demand. The two fields are read and written under the instance's lock, while network, parsing
 * and preference work run outside it.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.os.AsyncTask;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.datamodel.PassThruRequester;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ConnectionManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MarketingMaterialsManager {

    private static final String TAG = "MarketingMaterialsManager";

    /**
     * The application context, so the single instance does not keep the caller's context alive.
     */
    private final Context mContext;
    private final Configuration mConfig;

    private static final String PREFS_FILE = "marketing_manager_prefs";
    /**
     * Holds the app version at the last successful materials fetch; isAppUpgrade compares it with
     * the current version.
     */
    private static final String APP_VERSION_KEY = "APP_VERSION_KEY";

    private static final String MARKETING_MATERIALS_JSON = "com.talvario.drivewell.MARKETING_MATERIALS_JSON";
    /**
     * Null until loaded from preferences or fetched; guarded by this.
     */
    private MarketingMaterials mMaterials;

    private static final String TARGET_VIEW_CONTENTS_JSON = "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON";
    private Map<String, String> mTargetViewContents;

    private static MarketingMaterialsManager sManager;

    public MarketingMaterialsManager(Context context) {
        mContext = context.getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(context);
    }

    /**
     * Synchronized so that only one instance is created and only one setup task is started.
     */
    public static synchronized MarketingMaterialsManager get(Context context) {
        if (sManager == null) {
            sManager = new MarketingMaterialsManager(context);
            // The caches load, and the first fetch runs, off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(sManager::setupOnBackgroundThread);
        }
        return sManager;
    }

    /**
     * Takes the reference under the lock and serializes outside it, writing under the same key
     * that loadMarketingMaterials reads back.
     */
    void localSaveAfterDeregister() {
        MarketingMaterials marketingMaterials;
        synchronized (this) {
            marketingMaterials = mMaterials;
        }

        CLog.v(TAG, "localSaveAfterDeregister");
        if (marketingMaterials != null ) {
            Type mmType = new TypeToken<MarketingMaterials>(){}.getType();
            saveToJson(MARKETING_MATERIALS_JSON, marketingMaterials, mmType);
        } else {
            CLog.w(TAG, "localSaveAfterDeregister null marketing materials");
        }
    }

    /**
     * Materials are always required, but target view contents only when authenticated. For
     * example, an unauthenticated configuration with materials loaded is ready.
     */
    synchronized boolean isReady() {
        return mMaterials != null && (!mConfig.isAuthenticated() || mTargetViewContents != null);
    }

    /**
     * Called on background thread.
     */
    void setupOnBackgroundThread() {
        // Schedules periodic refreshes on every setup, whether or not the cache turns out to be
        // ready.
        ServerContentRefreshService.refreshPeriodic(mContext);

        loadMarketingMaterials();

        loadTargetViewContents();

        // The network fetch is skipped only when both caches are usable and the stored app version
        // equals the current one.
        if (isReady() && !isAppUpgrade()) {
            return;
        }

        if (ConnectionManager.get(mContext).isAnyNetworkAvailable()) {
            fetchOnBackgroundThread();
        } else {
            CLog.v(TAG, "setupOnBackgroundThread: no network");
            // Without a network the work is handed to the refresh service instead of being fetched
            // here.
            ServerContentRefreshService.refreshNow(mContext);
        }
    }

    /**
     * Called on background thread.
     */
    void fetchOnBackgroundThread() {
        CLog.v(TAG, "fetchOnBackgroundThread");
        // Edits are collected and applied once at the end. A failed request or a parse error
        // leaves that entry's stored and in-memory values unchanged.
        SharedPreferences.Editor prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();

        // marketing materials do not require authentication
        PassThruRequester req = new PassThruRequester(mContext, mConfig);
        try {
            PassThruRequester.SynchronousResponse data = req.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                    "/mobile/v3/get_marketing_materials", null,
                    null, null);
            if (data.httpCode == HttpURLConnection.HTTP_OK) {
                // Parsing happens before anything is stored, so malformed JSON throws into the
                // catch below and is never saved.
                MarketingMaterials mm = gson().fromJson(data.response, new TypeToken<MarketingMaterials>() {}.getType());
                synchronized (this) {
                    mMaterials = mm;
                }
                prefs.putString(MARKETING_MATERIALS_JSON, data.response);
                // The version is recorded only after a successful materials fetch, so isAppUpgrade
                // keeps returning true until one succeeds.
                prefs.putString(APP_VERSION_KEY, mConfig.getAppVersion());
                CLog.v(TAG, "replaced marketing materials");
            } else {
                CLog.w(TAG, "fetchOnBackgroundThread get_marketing_materials httpCode=" + data.httpCode);
            }

        } catch (Exception e) {
            CLog.w(TAG, "fetchOnBackgroundThread get_marketing_materials " + e);
        }

        // Target view contents are requested only for authenticated configurations, which matches
        // isReady.
        if (mConfig.isAuthenticated()) {
            try {
                PassThruRequester.SynchronousResponse data = req.synchronousRequest(PassThruRequester.REQUEST_METHOD.GET,
                        "/mobile/v3/get_target_view_contents", null,
                        null, null);
                if (data.httpCode == HttpURLConnection.HTTP_OK) {
                    Map<String,String> ms = gson().fromJson(data.response, new TypeToken<Map<String, String>>(){}.getType());
                    synchronized (this) {
                        mTargetViewContents = ms;
                    }
                    prefs.putString(TARGET_VIEW_CONTENTS_JSON, data.response);
                    CLog.v(TAG, "replaced target view contents");
                } else {
                    CLog.w(TAG, "fetchOnBackgroundThread get_target_view_contents httpCode=" + data.httpCode);
                }

            } catch (Exception e) {
                CLog.w(TAG, "fetchOnBackgroundThread get_target_view_contents " + e);
            }
        }

        prefs.apply();
    }

    /**
     * Also returns true when no version has been stored yet, because currVersion.equals(null) is
     * false. This is how a first run counts as an upgrade and triggers a fetch.
     */
    private boolean isAppUpgrade() {
        String lastVersion = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(APP_VERSION_KEY, null);
        String currVersion = mConfig.getAppVersion();

        if (currVersion.equals(lastVersion)) {
            CLog.v(TAG, "isAppUpgrade: false");
            return false;
        } else {
            CLog.v(TAG, "isAppUpgrade: " + lastVersion + "->" + currVersion);
            return true;
        }
    }

    /**
     * Returns at once when the value is already in memory. Otherwise it reads this class's
     * preferences; failing that, it copies the value from Sp, removes it there and calls itself
     * once. The second call finds the key, because apply() updates the in-memory preferences
     * immediately.
     */
    private void loadMarketingMaterials() {
        synchronized (this) {
            if (mMaterials != null) {
                return;
            }
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs.contains(MARKETING_MATERIALS_JSON)) {
            Type mmType = new TypeToken<MarketingMaterials>(){}.getType();
            // loadFromJson returns null on a parse error, which leaves mMaterials null and isReady
            // false.
            MarketingMaterials ms = loadFromJson(MARKETING_MATERIALS_JSON, mmType);
            synchronized (this) {
                mMaterials = ms;
            }
            CLog.v(TAG, "loadMarketingMaterials: OK");
        } else {
            // look for marketing materials in the old holding spot (Sp)
            SharedPreferences oldPrefs = Sp.get(mContext);
            if (oldPrefs.contains(MARKETING_MATERIALS_JSON)) {
                String old = oldPrefs.getString(MARKETING_MATERIALS_JSON, null);
                if (old != null) {
                    CLog.i(TAG, "migrating marketing materials");
                    prefs.edit().putString(MARKETING_MATERIALS_JSON, old).apply();
                    oldPrefs.edit().remove(MARKETING_MATERIALS_JSON).apply();

                    loadMarketingMaterials();
                }
            } else {
                CLog.w(TAG, "marketing materials not found");
            }
        }
    }

    /**
     * Same load-or-migrate steps as loadMarketingMaterials, for the target view contents map.
     */
    private void loadTargetViewContents() {
        synchronized (this) {
            if (mTargetViewContents != null) {
                return;
            }
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs.contains(TARGET_VIEW_CONTENTS_JSON)) {
            Map<String,String> ms = loadFromJson(TARGET_VIEW_CONTENTS_JSON, new TypeToken<Map<String, String>>(){}.getType());
            synchronized (this) {
                mTargetViewContents = ms;
            }
            CLog.v(TAG, "loadTargetViewContents: OK");
        } else {
            // look for target view contents in the old spot (Sp)
            SharedPreferences oldPrefs = Sp.get(mContext);
            if (oldPrefs.contains(TARGET_VIEW_CONTENTS_JSON)) {
                String old = oldPrefs.getString(TARGET_VIEW_CONTENTS_JSON, null);
                if (old != null) {
                    CLog.i(TAG, "migrating target view contents");
                    prefs.edit().putString(TARGET_VIEW_CONTENTS_JSON, old).apply();
                    oldPrefs.edit().remove(TARGET_VIEW_CONTENTS_JSON).apply();

                    loadTargetViewContents();
                }
            } else {
                CLog.w(TAG, "target view contents not found");
            }
        }
    }

    /**
     * Loads the cache if needed and returns null when there are no materials.
     */
    public MarketingMaterial resolve(String key) {
        loadMarketingMaterials();

        MarketingMaterials marketingMaterials;
        synchronized (this) {
            marketingMaterials = mMaterials;

            if (marketingMaterials == null) {
                CLog.e(TAG, "resolve key=" + key + " marketingMaterials does not exist");
                return null;
            }
        }

        // replace the (possibly generic) key if a language+country or language
        // specific entry is found.
        Locale loc = Locale.getDefault();
        // Most specific key first: with locale en_US and key "X", it tries "X.en_US", then "X.en",
        // then plain "X".
        if (loc != null) {
            // e.g. '<key>.en_US'
            String withLC = key + "." + loc.toString();
            if (marketingMaterials.materials.containsKey(withLC)) {
                key = withLC;
            } else {
                // e.g. '<key>.en'
                String justL = key + "." + loc.getLanguage();
                if (marketingMaterials.materials.containsKey(justL)) {
                    key = justL;
                }
            }
        }

        // Returns null when no entry exists under the chosen key.
        return marketingMaterials.materials.get(key);
    }

    /**
     * Any missing entry makes resolve return null and the dereference throw, which returns null
     * for the whole badge. Fields assigned before the failing lookup stay set on the passed
     * object; for example, a found summary with a missing icon leaves summary filled but returns
     * null.
     */
    public Badge fill(Badge badge) {
        if (badge == null) {
            return null;
        }

        try {
            badge.summary = resolve("BADGE_SUMMARY_" + badge.handle).text;
            badge.achievedUrl = resolve("BADGE_ACHIEVED_ICON_" + badge.handle).url;
            badge.title = resolve("BADGE_TITLE_" + badge.handle).text;
            return badge;
        } catch (NullPointerException e) {
            CLog.e(TAG, "badge fill " + e);
            return null;
        }
    }

    /**
     * Loads the cache if needed; returns null when there is no map or no entry for the handle.
     */
    public String getTargetViewContent(String handle) {
        loadTargetViewContents();

        Map<String,String> targetViewContents;
        synchronized (this) {
            targetViewContents = mTargetViewContents;

            if (targetViewContents == null) {
                CLog.e(TAG, "getTargetViewContent key=" + handle + ": targetViewContents does not exist");
                return null;
            }
        }

        // The containsKey check exists only to log a missing key separately; the result is null
        // either way.
        if (!targetViewContents.containsKey(handle)) {
            CLog.e(TAG, "TargetViewContents missing key " + handle);
            return null;
        }

        return targetViewContents.get(handle);
    }

    /**
     * Returns null when the key is absent or the JSON does not parse. Bad JSON is removed, so
     * later loads report "not found" instead of failing again.
     */
    private <T> T loadFromJson(String key, Type type) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String json = prefs.getString(key, null);
        if (json == null) {
            CLog.v(TAG, "loadFromJson: no value");
            return null;
        }

        try {
            T obj = gson().fromJson(json, type);
            CLog.v(TAG, "loadFromJson " + key);
            return obj;
        } catch (JsonSyntaxException t) {
            // something went wrong, remove from Shared Preferences and return null
            CLog.e(TAG, "Could not parse " + key);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();

            CLog.v(TAG, "loadFromJson: json error");
            return null;
        }
    }

    private void saveToJson(@NonNull String key, @NonNull Object obj, Type type) {
        mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
                edit().putString(key, gson().toJson(obj, type)).apply();
        CLog.v(TAG, "put k=" + key);
    }

    /**
     * A new Gson is built on each call, with Date and TimeZone adapters and snake_case field
     * mapping; for example, a field achievedUrl matches the JSON name achieved_url.
     */
    private Gson gson() {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(Date.class, new DateDeserializer());
        b.registerTypeAdapter(Date.class, new DateSerializer());
        b.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        b.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        b.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return b.create();
    }

}
