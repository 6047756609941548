/*
 * Holds the active client configuration and one provider per configuration layer, and answers key
 * lookups by walking from the active layer toward more general ones. A user config falls back to
 * the remote company config, which falls back to the embedded company config. It also schedules
 * background fetch jobs through the Firebase job dispatcher: a one-shot job timed from the cached
 * config's last synch, and a recurring job. The job service runs the fetch for the type recorded
 * through its static setter.
 */
package com.talvario.drivewell.app.configuration;

import android.content.Context;

import com.talvario.drivewell.R;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientConfigurationManager {

    public static final String TAG = "ClientConfigurationManager";


    final Context mContext;

    /**
     * Accessed under this object's monitor through the synchronized accessors; the lookup helpers
     * read it only through getActiveConfiguration.
     */
    ClientConfiguration mActiveConfiguration = null;
    ClientConfiguration mLastSynchedConfiguration = null;

    /**
     * Lookups from a user config also need REMOTE_COMPANY_CONFIG and EMBEDDED_COMPANY_CONFIG
     * providers registered here.
     */
    HashMap<ConfigType, ConfigProvider> mConfigProviders = new HashMap<>();

    public ClientConfigurationManager(Context ctx) {
        mContext = ctx;
    }

    //
    // Set up job prams for both recurring and one-short jobs
    //
    public void scheduleFetch(ConfigType type, int recurringIntervalSecs) {


        // The first run is timed so it lands one interval after the last synch. Example: synched
        // 1,200 s ago with a 3,600 s interval gives startingInSecs = 2,400, while an overdue
        // config or a missing cache gives 0.
        ClientConfiguration config = getProvider(type).getCachedConfiguration();

        // The job service reads this static value when it runs, so both jobs scheduled below fetch
        // whichever type was set last.
        FetchClientConfigService.setFetchConfigType(type);

        int startingInSecs = 0;
        if (config != null) {
            long triggerTime = config.getSynchTime() + recurringIntervalSecs*1000;
            long now = System.currentTimeMillis();

            startingInSecs = (int)((triggerTime - now) / 1000);
        }
        // don't allow negative numbers!
        startingInSecs = Math.max(0, startingInSecs);

        // Do the next fetch as a one-short
        scheduleFetch(startingInSecs, false);

        // now schedule all future fetches as recurring
        scheduleFetch(recurringIntervalSecs, true);
    }

    public void scheduleFetch(ConfigType type) {
        scheduleFetch(type, getDefaultFetchIntervalSeconds());
    }

    public void scheduleFetch(int recurringIntervalSecs) {
        // Requires an active configuration; its type picks the provider whose cache times the
        // first run.
        scheduleFetch(mActiveConfiguration.getConfigType(), recurringIntervalSecs);
    }

    /**
     * Schedules fetches of the active config type at the default fetch interval.
     */
    public void scheduleFetch() {
        scheduleFetch(getDefaultFetchIntervalSeconds());
    }

    public int getDefaultFetchIntervalSeconds() {
        // This single resource value serves as the interval for the recurring job.
        return mContext.getResources().getInteger(R.integer.mobile_ui_max_stale_secs);
    }

    /**
     * Each call builds a job tagged FetchClientConfigService_SINGLE or
     * FetchClientConfigService_REPEATING. Because setReplaceCurrent is true, a new call replaces
     * the pending job with the same tag instead of adding another one.
     */
    void scheduleFetch(int recurringIntervalSecs, boolean recurring) {
        FirebaseJobDispatcher scheduler = new FirebaseJobDispatcher(new GooglePlayDriver(mContext));
        String tagId = "FetchClientConfigService";

        String uniqueJobTag = tagId
                + (recurring ? "_REPEATING" : "_SINGLE");

        // The trigger window opens after the given seconds and closes ten seconds later; for the
        // one-shot this is the computed delay, and for the recurring job it is the interval
        // itself.
        scheduler.mustSchedule(scheduler.newJobBuilder()
                .setService(FetchClientConfigService.class)
                // uniquely identifies the job
                .setTag(uniqueJobTag)
                // recurring job
                .setRecurring(recurring)
                .setLifetime(1)
                .setTrigger(Trigger.executionWindow(recurringIntervalSecs, recurringIntervalSecs + 10))
                .setReplaceCurrent(true)
                .setConstraints(new int[]{2})
                .build());
    }

    public synchronized ClientConfiguration getActiveConfiguration() {
        return mActiveConfiguration;
    }

    public synchronized ClientConfiguration getLastSynchedConfiguration() {
        return mLastSynchedConfiguration;
    }

    /**
     * Will do a best-effort attempt to fetch a configuration of a specific type from cache.
     *
     * @param type the type of configuration to restore
     * @return a boolean that indicates the success of the call.  It will return false if
     *          a configuration for the specified type cannot be locally found.
     */
    public boolean tryRestoreCachedConfigToActive(ConfigType type) {
        // Populate the active config with the cached values
        ConfigProvider provider = mConfigProviders.get(type);

        // A missing provider is a caller error and throws, whereas a provider with no cache only
        // makes the call return false.
        if (provider != null) {
            ClientConfiguration defaultConfig = provider.getCachedConfiguration();
            if (defaultConfig != null) {
                setActiveConfiguration(defaultConfig);
                return true;
            }
        } else {
            throw new IllegalArgumentException("There is no provider defined for: " + type.name());
        }
        return false;
    }

    public synchronized ClientConfigurationManager setActiveConfiguration(ClientConfiguration activeConfiguration) {
        mActiveConfiguration = activeConfiguration;
        return this;
    }

    public synchronized ClientConfigurationManager useLatestConfig() {
        // Leaves the active config unchanged when nothing has been synched yet.
        if (mLastSynchedConfiguration != null) {
            mActiveConfiguration = mLastSynchedConfiguration;
        }

        return this;
    }

    public ConfigProvider getProvider(ConfigType type) {
        return mConfigProviders.get(type);
    }

    public ClientConfigurationManager setConfigProvider(ConfigType type, ConfigProvider p) {
        mConfigProviders.put(type, p);
        return this;
    }

    /**
     * Returns the first config in the chain that holds the key: user, then remote company, then
     * embedded company. It returns null when the starting config is null, or when the key is
     * absent from every layer the chain reaches from the starting type.
     */
    private ClientConfiguration getApplicableConfig(ClientConfiguration config, String key) {
        if (config == null) {
            return null;
        } else if (config.hasKey(key)) {
            return config;
        } else {

            if (config.getConfigType() == ConfigType.USER_CONFIG) {
                ClientConfiguration newConfig = getProvider(ConfigType.REMOTE_COMPANY_CONFIG).getCachedConfiguration();
                ClientConfiguration val = getApplicableConfig(newConfig, key);
                if (val != null) {
                    return val;
                }
            }

            // Also reached when the remote step returned null, so a user config still falls back
            // to the embedded layer even when there is no remote cache.
            if (config.getConfigType() == ConfigType.USER_CONFIG || config.getConfigType() == ConfigType.REMOTE_COMPANY_CONFIG) {
                ClientConfiguration newConfig = getProvider(ConfigType.EMBEDDED_COMPANY_CONFIG).getCachedConfiguration();
                return getApplicableConfig(newConfig, key);
            }
        }
        return null;
    }

    private ClientConfiguration getApplicableConfig(String key) {
        ClientConfiguration config = getActiveConfiguration();
        return getApplicableConfig(config, key);
    }

    public String getString(String key) {
        ClientConfiguration config = getApplicableConfig(key);
        // Null here means no layer holds the key; a key that is found but holds an incompatible
        // value is left to the config's own getter.
        return config != null ? config.getString(key) : null;

    }

    public Boolean getBoolean(String key) {
        ClientConfiguration config = getApplicableConfig(key);
        return config != null ? config.getBoolean(key) : null;
    }

    public JSONObject getJSON(String key) {
        ClientConfiguration config = getApplicableConfig(key);
        return config != null ? config.getJSON(key) : null;
    }

    public Integer getInteger(String key) {
        ClientConfiguration config = getApplicableConfig(key);
        return config != null ? config.getInteger(key) : null;
    }

    public ConfigType getActiveConfigType() {
        // Needs an active configuration to have been set.
        return getActiveConfiguration().getConfigType();
    }

    public long getSynchTime() {
        return getActiveConfiguration().getSynchTime();
    }

    public boolean hasKey(String key) {
        return (getApplicableConfig(key) != null);
    }

    public Class getKeyPreferredType(String key) {
        try {
            ClientConfiguration config = getApplicableConfig(key);
            return config != null ? config.getKeyPreferredType(key) : null;
        } catch (Exception ex) {
            // Any failure from the config's type lookup is rethrown unchecked, with the original
            // as its cause.
            throw new RuntimeException(ex);
        }
    }

}
