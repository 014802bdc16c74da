/*
 * Binder interface with a single getId call. Stub.asInterface returns the in-process
 * implementation when the binder has one registered under DESCRIPTOR. Otherwise it wraps the
 * remote binder in a Proxy that marshals the call through Parcels.
 */
package com.bytedance.dr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of Samsung's device-id service.
 */
public interface IDeviceIdService extends IInterface {
    String getId();

    abstract class Stub extends Binder implements IDeviceIdService {
        /**
         * The same string serves for the local lookup and as the interface token written into
         * every call, so it must match the remote side exactly.
         */
        static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";
        /**
         * getId is the only method, so it takes the first call transaction code.
         */
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object within the same process,
            // so asInterface then skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceIdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDeviceIdService) {
                return (IDeviceIdService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IDeviceIdService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The remote service's id; null when the call fails.
             */
            @Override
            public String getId() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call that blocks until the reply arrives.
                    remote.transact(TRANSACTION_getId, data, reply, 0);
                    // readException rethrows an error the service reported, so a string is only
                    // read from a successful reply.
                    reply.readException();
                    return reply.readString();
                } catch (RemoteException e) {
                    return null;
                } finally {
                    // Both parcels go back to the pool on every path, including the
                    // RemoteException one.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
