/*
 * Base class a subclass extends to configure the service: the API key and two component names are
 * required, while release mode, endpoint and country set have overridable defaults. toString reads
 * through the getters, so overrides appear in it.
 */
package com.talvario.drivewell.api;

import android.content.ComponentName;

import java.util.Set;

public abstract class ServiceConfiguration {

    public static boolean LOG_RAW_HTTP = false;

    public boolean isReleaseMode() {
        return true;
    }

    public String getEndpoint() {
        return "https://api.service.example";
    }

    public abstract String getCmtApiKey();

    public abstract ComponentName getAnomalyReceiver();

    public abstract ComponentName getTripRecordingService();

    public Set<String> getValidCountries() {
        return null;
    }

    @Override
    public String toString() {
        return "ServiceConfiguration "
                + " endpoint=" + getEndpoint()
                + " isRelease=" + isReleaseMode()
                + " countries=" + getValidCountries();
    }
}
