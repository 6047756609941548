/*
 * Embedded company configuration built from Android resources. The caller adds string, boolean and
 * integer resources as keys, and every fetch or cache read returns that same in-memory
 * configuration.
 */
package com.talvario.drivewell.app.configuration;

import android.content.Context;

import com.talvario.drivewell.service.CLog;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

public class ResourcesConfigProvider implements ConfigProvider {

    public final static String TAG = "ResourcesConfigProvider";
    Context mContext;

    JSONClientConfiguration mConfiguration;

    public ResourcesConfigProvider(Context ctx) {
        mContext = ctx;

        // A synch time of 0 makes scheduleFetch treat this cache as long overdue, so the first
        // fetch job is scheduled with no delay.
        mConfiguration = new JSONClientConfiguration(ConfigType.EMBEDDED_COMPANY_CONFIG, 0);

        addDefaultKeys();
    }

    public ResourcesConfigProvider addString(final int id) {
        // With no key given, the resource's full name from getResourceName becomes the key.
        return addString(id, mContext.getResources().getResourceName(id));
    }

    public ResourcesConfigProvider addBoolean(final int id) {
        return addBoolean(id, mContext.getResources().getResourceName(id));
    }

    public ResourcesConfigProvider addInteger(final int id) {
        return addInteger(id, mContext.getResources().getResourceName(id));
    }

    public ResourcesConfigProvider addString(final int id, final String key) {
        mConfiguration.putString(key, mContext.getString(id));
        return this;
    }

    public ResourcesConfigProvider addBoolean(final int id, final String key) {
        mConfiguration.putBoolean(key, mContext.getResources().getBoolean(id));
        return this;
    }

    public ResourcesConfigProvider addInteger(final int id, final String key) {
        mConfiguration.putInt(key, mContext.getResources().getInteger(id));
        return this;
    }

    @Override
    public ClientConfiguration fetchConfiguration() {
        return mConfiguration;
    }

    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> successConsumer, Consumer<Throwable> failureConsumer) {
        try {
            successConsumer.accept(mConfiguration);
        } catch (Exception ex) {
            if (failureConsumer != null) {
                try {
                    failureConsumer.accept(ex);
                } catch (Throwable t) {
                    CLog.e(TAG, t.getMessage(), t);
                }
            }
        }
        return null;
    }


    @Override
    public boolean fetchIsSafeForMainthread() {
        return true;
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        return mConfiguration;
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration config) {
        // Nothing is persisted; values come only from resources.
        return false;
    }

    /**
     * Hook run from the constructor after the configuration exists; an override runs before the
     * subclass's own field initializers.
     */
    protected void addDefaultKeys() {}

}
