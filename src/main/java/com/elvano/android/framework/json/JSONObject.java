/*
 * Wraps an org.json object and adds lenient getters that return 0 or null instead of throwing.
 * Only put and getBoolean pass JSONException on.
 */
package com.elvano.android.framework.json;

import org.json.JSONException;

/**
 * The framework's JSON object, on Android's org.json.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * It returns this, so puts can be chained.
     */
    public JSONObject put(String key, Object value) throws JSONException {
        json.put(key, value);
        return this;
    }

    /**
     * 0 when the key is absent or not a number.
     */
    public int getIntValue(String key) {
        return json.optInt(key);
    }

    /**
     * null when the key is absent or not an object.
     */
    public JSONObject getJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        // A key that holds a non-object value, such as a string, also gives null.
        return value == null ? null : new JSONObject(value);
    }

    /**
     * Unlike the lenient getters, it throws when the key is missing or not a boolean. org.json
     * also accepts the strings "true" and "false" here.
     */
    public boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
