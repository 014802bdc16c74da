/*
 * Supplies a ServiceIdProvider with what it needs to read a device ID from the vendor service
 * package passed to the superclass. It builds an explicit intent naming that package's service
 * class, and a converter that turns the bound IBinder into the AIDL interface and reads the ID
 * through getId.
 */
package com.bytedance.dr.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bytedance.bdtracker.ServiceBinder;
import com.bytedance.dr.aidl.IDeviceIdService;

public final class SamsungIdProvider extends ServiceIdProvider<IDeviceIdService> {

    public SamsungIdProvider() {
        super("com.samsung.android.deviceidservice");
    }

    @Override
    public String getName() {
        return "Samsung";
    }

    @Override
    public Intent createServiceIntent(Context context) {
        Intent intent = new Intent();
        // An explicit component means the intent targets exactly this service class, not any
        // service matching an action.
        intent.setClassName(
                "com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService"
        );
        return intent;
    }

    @Override
    public ServiceBinder.Converter<IDeviceIdService, String> createConnector() {
        return new ServiceBinder.Converter<IDeviceIdService, String>() {
            @Override
            public IDeviceIdService asInterface(IBinder binder) {
                // The AIDL Stub.asInterface call returns a cross-process proxy for a remote
                // binder, so the getId call in extractId goes to the service's process.
                return IDeviceIdService.Stub.asInterface(binder);
            }

            @Override
            public String extractId(IDeviceIdService service) {
                return service.getId();
            }
        };
    }
}
