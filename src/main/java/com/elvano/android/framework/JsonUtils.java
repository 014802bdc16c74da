/*
 * Parses text with org.json and wraps the result in the framework's JSONObject. Malformed text
 * throws JSONException.
 */
package com.elvano.android.framework;

import com.elvano.android.framework.json.JSONObject;

import org.json.JSONException;

public class JsonUtils {
    public static JSONObject parseObject(String text) throws JSONException {
        return new JSONObject(new org.json.JSONObject(text));
    }
}
