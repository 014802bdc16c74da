/*
 * Base class for ad modules. appOnCreate keeps the context for subclasses and logs the raw config,
 * and subclasses implement the four lifecycle callbacks.
 */
package com.elvano.bcore.module.ad;

import android.content.Context;
import android.util.Log;

/**
 * Base of the ad modules that the host creates and drives.
 */
public abstract class AdvertTemplate {
    protected Context appContext;

    public void appOnCreate(Context context, String adSdkInfo) {
        // appContext stays null until this runs, so subclasses may use it only after appOnCreate.
        this.appContext = context;
        Log.d(getClass().getSimpleName(), "appOnCreate, adSdkInfo = " + adSdkInfo);
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onStop();
}
