/*
 * Wraps a ServiceCallback in a Runnable whose run calls onCancel, so the call can be posted to a
 * Handler; the callback is fixed when create is called.
 */
package com.talrerel.osmose.android.services;

final class ListenerDoneRunnable implements Runnable {

    private final RemoteServiceConnector.ServiceCallback callback;

    private ListenerDoneRunnable(RemoteServiceConnector.ServiceCallback callback) {
        this.callback = callback;
    }

    static Runnable create(RemoteServiceConnector.ServiceCallback callback) {
        return new ListenerDoneRunnable(callback);
    }

    @Override
    public final void run() {
        callback.onCancel();
    }
}
