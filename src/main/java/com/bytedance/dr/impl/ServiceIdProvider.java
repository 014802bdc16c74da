/*
 * Base for vendor id sources. Subclasses supply the service intent and the Converter, and getId
 * checks that the vendor's package is installed before blocking on ServiceBinder.bind.
 */
package com.bytedance.dr.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.bdtracker.ServiceBinder;

/**
 * Gets a device id from a vendor's id service.
 */
public abstract class ServiceIdProvider<SERVICE> {
    private final String servicePackage;

    protected ServiceIdProvider(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    public abstract String getName();

    public abstract Intent createServiceIntent(Context context);

    public abstract ServiceBinder.Converter<SERVICE, String> createConnector();

    /**
     * The service's id; null when the service package isn't installed. Blocks: call it off the
     * main thread.
     */
    public String getId(Context context) {
        try {
            // The package lookup skips the bind attempt, and its wait of up to ten seconds, when
            // the vendor's package is absent.
            context.getPackageManager().getPackageInfo(servicePackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return ServiceBinder.bind(context, createServiceIntent(context), createConnector());
    }
}
