package com.talvario.drivewell.app.configuration;

import org.json.JSONObject;

import java.util.List;

/**
 * A set of UI settings by key, from one source (see {@link ConfigType}).
 */
public interface ClientConfiguration {

    String getString(String key);

    Boolean getBoolean(String key);

    JSONObject getJSON(String key);

    Integer getInteger(String key);

    ConfigType getConfigType();

    /**
     * When the configuration was fetched, in epoch milliseconds.
     */
    long getSynchTime();

    List<String> getAllKeys();

    boolean hasKey(String key);

    /**
     * The class the key's value was stored as: String, Integer, Boolean or JSONObject.
     */
    Class getKeyPreferredType(String key);
}
