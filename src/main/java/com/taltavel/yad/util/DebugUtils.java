/*
 * Sends SDK debug output to Logcat under the YAD tag. HttpHelper.DEBUG is read on every call, so
 * switching it on at any time affects the very next message.
 */
package com.taltavel.yad.util;

import android.util.Log;

import com.taltavel.yad.core.HttpHelper;

public class DebugUtils {
    private static final String TAG = "YAD";

    /**
     * Logs only while HttpHelper.DEBUG is on.
     */
    public static void println(String msg) {
        if (HttpHelper.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
