/*
 * Requests a client makes of the cache service: registering a callback, clearing, evicting,
 * trimming and switching it on or off. It also reads the service's state, size, maximum size,
 * version, status and last error. Stub attaches itself under a fixed descriptor, and asInterface
 * casts whatever that descriptor finds.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the cache service, in the form AIDL gives it. The service runs in the app's
 * own process, so a bound client gets the service's Stub itself back from asInterface.
 */
public interface ICacheService extends IInterface {

    void registerCallback(CacheServiceCallback callback) throws RemoteException;

    void clear() throws RemoteException;

    void evict(String mode) throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isFull() throws RemoteException;

    boolean isEmpty() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    int getSize() throws RemoteException;

    int getMaxSize() throws RemoteException;

    String getVersion() throws RemoteException;

    String getStatus() throws RemoteException;

    String getLastError() throws RemoteException;

    boolean isCached(String mode) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void trim() throws RemoteException;

    abstract class Stub extends Binder implements ICacheService {
        /**
         * Service and client must agree on this string; with any other one, asInterface returns
         * null.
         */
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.ICacheService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICacheService asInterface(IBinder binder) {
            // A null binder, or one with nothing local under DESCRIPTOR, gives null.
            return binder == null ? null : (ICacheService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
