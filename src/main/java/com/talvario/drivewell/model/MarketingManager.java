/*
 * Keeps localized marketing texts and icon URLs, plus a separate table of target view contents,
 * saved in SharedPreferences and refreshed from the app server. On start it schedules a server
 * fetch if the saved refresh time is older than three days. It then loads the saved materials on a
 * background thread and, if the user is signed in, fetches target view contents. Fetched materials
 * are saved, timestamped and then published to mMaterials. resolve and fill read that in-memory
 * copy, while getTargetViewContent reads the stored table each time.
 */
package com.talvario.drivewell.model;

import android.content.SharedPreferences;

import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.Map;

public class MarketingManager extends AbstractManager {
    private static final String TAG = "MarketingManager";
    static final String MARKETING_MATERIALS_JSON = "com.talvario.drivewell.MARKETING_MATERIALS_JSON";
    static final String MARKETING_MATERIALS_REMOTE_REFRESH_TIME = "com.talvario.drivewell.MARKETING_MATERIALS_REMOTE_REFRESH_TIME";
    static final String TARGET_VIEW_CONTENTS_JSON = "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON";

    /**
     * 1000 × 3600 × 24 × 3 = 259,200,000 ms; pull compares this against the time saved under
     * MARKETING_MATERIALS_REMOTE_REFRESH_TIME.
     */
    final long REFRESH_PERIOD = 1000L * 3600 * 24 * 3;//3 days

    /**
     * Written by the load thread and by the fetch task; readers check it for null to decide
     * whether a fetch is still needed.
     */
    volatile MarketingMaterials mMaterials;
    /**
     * Counts onResume calls so that the first call can be told apart from later ones.
     */
    int mResumeCount=0;

    MarketingManager(Model model, SharedPreferences prefs) {
        super(model, prefs);
    }

    /**
     * Replaces mMaterials only when the saved JSON yields a non-null object, so a failed read
     * leaves any copy already fetched in place.
     */
    class LoadTask implements Runnable {
        @Override
        public void run() {
            MarketingMaterials materials = (MarketingMaterials) loadFromJson(TAG, MARKETING_MATERIALS_JSON,
                    new TypeToken<MarketingMaterials>(){}.getType());
            if (materials != null) {
                synchronized (MarketingManager.this) {
                    mMaterials = materials;
                }
            } else {
                CLog.w(TAG, "null materials");
            }
        }
    }

    /**
     * The refresh check runs before the local load, so a stale cache is still loaded and shown
     * while the new fetch is queued.
     */
    @Override
    void onStart() {
        super.onStart();
        pull();
        load();

        if (mModel.isAuthenticated()) {
            pullTargetViewContents(Delay.NONE, null);
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange authState) {
        // Only AUTHENTICATED triggers a fetch; every other state is ignored.
        switch (authState) {
            case AUTHENTICATED:
                pullTargetViewContents(Delay.NONE, null);
                break;
        }
    }

    void load() {

        new Thread(new LoadTask()).start();

    }

    /**
     * From the second resume on, a fetch is forced without delay if no materials have been loaded
     * yet.
     */
    void onResume() {
        mResumeCount++;
        // the first resume is skipped

        if (mResumeCount != 1) {
            if (mMaterials == null) {
                CLog.w(TAG, "materials is null, forcing");
                GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
                mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
            }
        }
    }

    void pull() {
        boolean needsRefresh = isRefreshNecessary(TAG, MARKETING_MATERIALS_REMOTE_REFRESH_TIME, REFRESH_PERIOD);
        if (needsRefresh) {
            GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
            // Delay.OK is used here, unlike the Delay.NONE used by the forced fetches in onResume
            // and onNetworkStateChanged.
            mModel.getTaskScheduler().runTask(task, Delay.OK, null);
        }
    }

    @Subscribe
    public void onNetworkStateChanged(NetworkStateChange networkstate) {
        // Retries only when the network comes up and no materials are held yet.
        if (networkstate == NetworkStateChange.CONNECTED && mMaterials == null) {
            GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(mModel);
            mModel.getTaskScheduler().runTask(task, Delay.NONE, null);
        }
    }

    public void pullTargetViewContents(Delay delay, QueuedNetworkCallback cb) {
        GetTargetViewContentsTask task = new GetTargetViewContentsTask(cb, mModel);
        // The same callback goes to the task and to the scheduler; it may be null, as in onStart
        // and onAuthStateChange.
        mModel.getTaskScheduler().runTask(task, delay, cb);
    }

    protected void localSaveAfterDeregister() {
        // Writes the in-memory copy back under the same key that LoadTask reads; with nothing
        // loaded, only a warning is logged.
        if (mMaterials != null) {
            saveToJson(TAG, MARKETING_MATERIALS_JSON, mMaterials,
                    new TypeToken<MarketingMaterials>(){}.getType());
        } else {
            CLog.w(TAG, "localSaveAfterDeregister failed");
        }
    }

    /**
     * Reads mMaterials once under the lock and uses that one reference for all lookups, so a
     * concurrent swap cannot mix two versions.
     */
    public MarketingMaterial resolve(String key) {
        MarketingMaterials materials;
        synchronized (this) {
            materials = mMaterials;
        }

        MarketingMaterial result = null;

        // Returns null when no materials have been loaded.
        if (materials == null) {
            return result;
        }

        // try from most specific to least specific:
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // try locale (language+country)
            String oldKey = key;
            // With key BADGE_TITLE_x and locale en_US, the lookups try BADGE_TITLE_x.en_US, then
            // BADGE_TITLE_x.en, and finally BADGE_TITLE_x. The result is null if even the bare key
            // is absent.
            key += "." + locale.toString();
            if (!materials.materials.containsKey(key)) {
                key = oldKey + "." + locale.getLanguage();
                if (!materials.materials.containsKey(key)) {
                    key = oldKey;
                }
            }
        }
        result = materials.materials.get(key);

        return result;
    }

    public Badge fill(Badge badge) {
        // resolve returns null for missing materials, which shows up here as a NullPointerException
        if (badge == null) {
            return null;
        }
        // If any of the three lookups misses, the badge is discarded and null is returned. Fields
        // assigned before the failing lookup keep their new values on the passed object.
        try {
            badge.summary = resolve("BADGE_SUMMARY_" + badge.handle).text;
            badge.achievedUrl = resolve("BADGE_ACHIEVED_ICON_" + badge.handle).url;
            badge.title = resolve("BADGE_TITLE_" + badge.handle).text;
        } catch (NullPointerException e) {
            CLog.e(TAG, "badge fill " + e);
            return null;
        }
        return badge;
    }

    class GetMarketingMaterialsTask extends AppServerAsyncTask<Void, MarketingMaterials> {
        public static final String TAG = "GetMarketingMaterialsTask";

        public GetMarketingMaterialsTask(Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_marketing_materials", null, null,
                    new TypeToken<MarketingMaterials>(){}.getType(), null, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(MarketingMaterials materials) {
            // On success the JSON and refresh time are saved before the copy is published. On
            // failure nothing is stored, so the old refresh time lets the next pull try again.
            if (materials.isSuccess) {
                saveToJson(TAG, MARKETING_MATERIALS_JSON, materials,
                        new TypeToken<MarketingMaterials>(){}.getType());
                saveRefreshTime(TAG, MARKETING_MATERIALS_REMOTE_REFRESH_TIME);

                synchronized (MarketingManager.this) {
                    mMaterials = materials;
                }
            }
        }
    }

    /**
     * Looks up a target view content from the copy saved locally in SharedPreferences.
     * @param key code string that is mapped to the text rendering for use in the app
     * @return text content if the key was resolved, null otherwise
     */
    public String getTargetViewContent(String key) {
        // The table is parsed from SharedPreferences on every call; nothing is cached in memory.
        Map<String, String> targetViewContentLookupTable = (Map<String, String>) loadFromJson(TAG, TARGET_VIEW_CONTENTS_JSON, new TypeToken<Map<String, String>>(){}.getType());
        if(targetViewContentLookupTable == null) {
            CLog.e(TAG, "TargetViewContents is null");
            return null;
        }
        else {
            if (!targetViewContentLookupTable.containsKey(key)) {
                CLog.e(TAG, "TargetViewContents missing key " + key);
                return null;
            }
            else {
                return targetViewContentLookupTable.get(key);
            }
        }
    }

    class GetTargetViewContentsTask extends AppServerAsyncTask<Void, TargetViewContentsResponse> {
        public static final String TAG = "GetTargetViewContentsTask";

        public GetTargetViewContentsTask(QueuedNetworkCallback cb, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_target_view_contents", null, null, new TypeToken<TargetViewContentsResponse>(){}.getType(), cb, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(TargetViewContentsResponse tvc) {
            // The raw response body is stored unchanged and later parsed by getTargetViewContent
            // as a string-to-string map. A failed response leaves the previous table in place.
            if(tvc.isSuccess) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(MarketingManager.TARGET_VIEW_CONTENTS_JSON, tvc.rawBody);
                editor.apply();
            }
        }
    }
}
