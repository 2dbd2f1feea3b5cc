/*
 * Single no-argument callback, onShutdown, for implementers to react to shutdown.
 */
package com.talrerel.osmose.core.listener;

public interface ShutdownListener {

  void onShutdown();
}
