/*
 * Wraps a ServiceCallback in a Runnable whose run calls onComplete, so it can be posted to a
 * Handler; the callback is captured when create is called.
 */
package com.talrerel.osmose.android.services;

final class ListenerStartRunnable implements Runnable {
    private final RemoteServiceConnector.ServiceCallback callback;

    private ListenerStartRunnable(RemoteServiceConnector.ServiceCallback callback) {
        this.callback = callback;
    }

    static Runnable create(RemoteServiceConnector.ServiceCallback callback) {
        return new ListenerStartRunnable(callback);
    }

    @Override
    public final void run() {
        callback.onComplete();
    }
}
