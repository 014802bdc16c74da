/*
 * Holds one process-wide application context for the helpers that read without a Context argument,
 * and reads the app's version name from the package manager.
 */
package com.taltavel.yad.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Holds the application context that EventCollectorCore.init hands over.
 */
public class AppUtils {
    private static Context appContext;

    public static void setAppContext(Context context) {
        // Only the application context is stored, so this static field never holds an activity.
        // Until this runs, getAppContext returns null and every helper that reads through it
        // fails.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The app's versionName, or null when the package has none.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
