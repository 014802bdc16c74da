/*
 * Binds a service once and waits on a latch, for up to ten seconds, for the connection callback.
 * It then hands the binder to a caller's Converter, which turns it into an interface and extracts
 * a value. bind creates a fresh connection for every call, so no latch or binder is shared between
 * calls. It unbinds in finally on every path, even when bindService returned false.
 */
package com.bytedance.bdtracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds a service, converts its binder and extracts a result, then unbinds. It blocks its caller,
 * so it must not run on the main thread, which delivers the connection.
 */
public class ServiceBinder implements ServiceConnection {
    private static final String TAG = "ServiceBinder";
    private static final long TIMEOUT_SECONDS = 10;

    public interface Converter<SERVICE, RESULT> {
        SERVICE asInterface(IBinder binder);

        RESULT extractId(SERVICE service);
    }

    /**
     * onServiceConnected releases it once, and bind waits on it from the calling thread.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * It is volatile because the callback thread writes it and the waiting caller reads it.
     */
    private volatile IBinder binder;

    /**
     * The result that the converter extracts from the bound service; null when it can't be bound
     * in time.
     */
    public static <SERVICE, RESULT> RESULT bind(Context context, Intent intent, Converter<SERVICE, RESULT> converter) {
        ServiceBinder connection = new ServiceBinder();
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            // A timeout or a null binder yields null instead of an exception.
            if (!connection.connected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) || connection.binder == null) {
                return null;
            }
            return converter.extractId(converter.asInterface(connection.binder));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            context.unbindService(connection);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "disconnected: " + name);
    }
}
