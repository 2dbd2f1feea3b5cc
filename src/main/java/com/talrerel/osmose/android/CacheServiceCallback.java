/*
 * Events the cache service reports to its client: clear, start, progress, result, finish and
 * error. Stub ties an implementation to a Binder under a fixed descriptor string.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface through which the cache service reports to its client, in the form AIDL gives
 * it (same process as the service, see ICacheService).
 */
public interface CacheServiceCallback extends IInterface {

    void onCleared() throws RemoteException;

    void onResult(Bundle bundle) throws RemoteException;

    void onStarted() throws RemoteException;

    void onProgress(String id, int percent) throws RemoteException;

    void onFinished() throws RemoteException;

    void onError(String id, String buildUrl, int maxSize) throws RemoteException;

    abstract class Stub extends Binder implements CacheServiceCallback {
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.CacheServiceCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface with the same string
            // returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static CacheServiceCallback asInterface(IBinder binder) {
            // queryLocalInterface finds only an object in this process, so a binder from another
            // process yields null rather than a proxy.
            return binder == null ? null : (CacheServiceCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
