/*
 * Client configuration backed by org.json. It keeps an envelope object holding the synch time, the
 * config type name, the data object and a map from each key to the class name of its value. One
 * constructor builds an empty config, one parses an envelope produced by toJSONString, and one
 * wraps a bare data object and infers each key's type. Typed put methods record the type and the
 * value together, and fromConfig copies any ClientConfiguration into this format so it can be
 * serialized.
 */
package com.talvario.drivewell.app.configuration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONClientConfiguration implements ClientConfiguration {

    public static final String BASE_KEY_LAST_SYNCH = "LAST-SYNC";
    public static final String BASE_KEY_CONFIG_TYPE = "CONFIG-TYPE";
    public static final String BASE_KEY_DATA = "DATA";
    public static final String BASE_KEY_KEY_TYPES = "KEY-TYPES";

    /**
     * mConfigData and mKeyTypeMap are the same objects stored inside this envelope under DATA and
     * KEY-TYPES, so writes made through the put methods appear in toJSONString without any
     * rebuilding.
     */
    JSONObject mBaseObject;
    JSONObject mConfigData;
    JSONObject mKeyTypeMap;
    /**
     * Set once by the constructors; no put method changes the synch time or the type.
     */
    long mLastSynch;
    ConfigType mType;

    public JSONClientConfiguration(ConfigType type) {
        // Records the configuration as synched at the current time.
        this(type, System.currentTimeMillis());
    }

    public JSONClientConfiguration(final ConfigType type, final long lastSynch) {
        try {

            mBaseObject = new JSONObject();

            // Assigning inside put leaves the field and the envelope entry pointing at the same
            // object.
            mBaseObject.put(BASE_KEY_DATA, mConfigData = new JSONObject());
            mBaseObject.put(BASE_KEY_LAST_SYNCH, lastSynch);
            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());
            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap = new JSONObject());

            mType = type;
            mLastSynch = lastSynch;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses the envelope written by toJSONString. A missing field throws, and so does an unknown
     * type name, which surfaces as IllegalArgumentException from valueOf rather than a wrapped
     * JSONException.
     */
    public JSONClientConfiguration(final String config) {
        try {
            mBaseObject = new JSONObject(config);
            mLastSynch = mBaseObject.getLong(BASE_KEY_LAST_SYNCH);
            mType = ConfigType.valueOf(mBaseObject.getString(BASE_KEY_CONFIG_TYPE));
            mConfigData = mBaseObject.getJSONObject(BASE_KEY_DATA);
            mKeyTypeMap = mBaseObject.getJSONObject(BASE_KEY_KEY_TYPES);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps a bare data object, such as a fetched payload, which carries no type information, so
     * each key's type is inferred below.
     */
    public JSONClientConfiguration(final String config, final ConfigType type, final long lastSynch) {
        try {
            mBaseObject = new JSONObject();
            mType = type;
            mLastSynch = lastSynch;

            mConfigData = new JSONObject(config);
            mKeyTypeMap = new JSONObject();

            mBaseObject.put(BASE_KEY_LAST_SYNCH, lastSynch);

            mBaseObject.put(BASE_KEY_CONFIG_TYPE, type.name());

            mBaseObject.put(JSONClientConfiguration.BASE_KEY_DATA, mConfigData);

            mBaseObject.put(BASE_KEY_KEY_TYPES, mKeyTypeMap);

            // Example: {"a":"42","b":"TRUE","c":"hi","d":{}} records a as Integer, b as Boolean, c
            // as String and d as JSONObject; a value such as 1.5 or a JSON array throws.
            for(Iterator<String> iterator = mConfigData.keys(); iterator.hasNext();) {
                final String key = iterator.next();
                final Object value = mConfigData.get(key);
                if (value instanceof String) {
                    final String strValue = (String)value;

                    try {
                        // Only the type record changes here, and the stored value stays a string.
                        // parseInt rejects values outside the int range, so "3000000000" is
                        // recorded as String.
                        Integer.parseInt(strValue);
                        mKeyTypeMap.put(key, Integer.class.getName());
                    } catch (NumberFormatException ex) {

                        // Case is ignored here, so "True" also counts as Boolean.
                        if ("true".equalsIgnoreCase(strValue) || "false".equalsIgnoreCase(strValue)) {
                            mKeyTypeMap.put(key, Boolean.class.getName());
                        } else {
                            mKeyTypeMap.put(key, String.class.getName());
                        }
                    }

                } else if (value instanceof JSONObject) {
                    mKeyTypeMap.put(key, JSONObject.class.getName());
                } else if (value instanceof Integer) {
                    mKeyTypeMap.put(key, Integer.class.getName());
                } else if (value instanceof Boolean) {
                    mKeyTypeMap.put(key, Boolean.class.getName());
                } else {
                    throw new RuntimeException("Unsupported config key: " + key + " type: " + value.getClass().getName());
                }

            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each put records the key's type first and then its value; calling a different put on the
     * same key overwrites both.
     */
    public JSONClientConfiguration putString(final String key, final String value) {
        try {
            mKeyTypeMap.put(key, String.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return this;
    }

    public JSONClientConfiguration putInt(final String key, final int value) {
        try {
            mKeyTypeMap.put(key, Integer.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return this;
    }

    public JSONClientConfiguration putBoolean(final String key, final boolean value) {
        try {
            mKeyTypeMap.put(key, Boolean.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return this;
    }

    public JSONClientConfiguration putJSON(final String key, final JSONObject value) {
        try {
            mKeyTypeMap.put(key, JSONObject.class.getName());
            mConfigData.put(key, value);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return this;
    }

    public JSONClientConfiguration putJSON(final String key, final String value) {
        try {
            // A malformed JSON string throws unchecked.
            return putJSON(key, new JSONObject(value));
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

    }

    public String toJSONString() {
        return mBaseObject.toString();
    }

    public String toString() {
        return toJSONString();
    }

    /**
     * Unlike the manager's getters, these throw when the key is absent instead of returning null.
     */
    @Override
    public String getString(String key) {
        try {
            return mConfigData.getString(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Boolean getBoolean(String key) {
        try {
            return mConfigData.getBoolean(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public JSONObject getJSON(String key) {
        try {
            return mConfigData.getJSONObject(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Integer getInteger(String key) {
        try {
            return mConfigData.getInt(key);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ConfigType getConfigType() {
        return mType;
    }

    @Override
    public long getSynchTime() {
        return mLastSynch;
    }

    @Override
    public List<String> getAllKeys() {
        List<String> list = new LinkedList<>();

        for(Iterator<String> keyIt = mConfigData.keys(); keyIt.hasNext(); ) {
            list.add(keyIt.next());
        }

        return list;
    }

    public boolean hasKey(String key) {
        return mConfigData.has(key);
    }

    /**
     * Resolves the recorded class name, such as java.lang.Integer; a key with no type entry
     * throws.
     */
    public Class getKeyPreferredType(String key) {
        try {
            return Class.forName(mKeyTypeMap.getString(key));
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a new config with the source's type and synch time and copies each key with the put
     * method that matches its preferred type.
     */
    public static JSONClientConfiguration fromConfig(ClientConfiguration config) {

        final JSONClientConfiguration newConfig = new JSONClientConfiguration(config.getConfigType(),
                config.getSynchTime());

        for(String key: config.getAllKeys()) {
            if (config.getKeyPreferredType(key) == String.class) {
                newConfig.putString(key, config.getString(key));
            } else if (config.getKeyPreferredType(key) == Integer.class) {
                newConfig.putInt(key, config.getInteger(key));
            } else if (config.getKeyPreferredType(key) == Boolean.class) {
                newConfig.putBoolean(key, config.getBoolean(key));
            } else if (config.getKeyPreferredType(key) == JSONObject.class) {
                newConfig.putJSON(key, config.getJSON(key));
            } else {
                // Types other than String, Integer, Boolean and JSONObject are rejected.
                throw new IllegalArgumentException("Unsupported JSONClientConfiguration key type: key = "
                        + key + " type = " + config.getKeyPreferredType(key).toString() );
            }

        }
        return newConfig;
    }
}
