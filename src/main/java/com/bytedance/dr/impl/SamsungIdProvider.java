package com.bytedance.dr.impl;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bytedance.bdtracker.ServiceBinder;

public final class SamsungIdProvider extends ServiceIdProvider<com.bytedance.dr.aidl.IDeviceIdService> {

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
        intent.setClassName(
                "com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService"
        );
        return intent;
    }

    @Override
    public ServiceBinder.Converter<com.bytedance.dr.aidl.IDeviceIdService, String> createConnector() {
        return new ServiceBinder.Converter<com.bytedance.dr.aidl.IDeviceIdService, String>() {
            @Override
            public com.bytedance.dr.aidl.IDeviceIdService asInterface(IBinder binder) {
                return com.bytedance.dr.aidl.IDeviceIdService.Stub.asInterface(binder);
            }

            @Override
            public String extractId(com.bytedance.dr.aidl.IDeviceIdService service) {
                return ((com.bytedance.dr.aidl.IDeviceIdService.Stub.Proxy) service).getId();
            }
        };
    }
}
