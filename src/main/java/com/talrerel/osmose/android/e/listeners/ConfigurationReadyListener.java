package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Callbacks for a configuration dialog: either a configuration becomes ready or the dialog is
 * dismissed.
 */
public interface ConfigurationReadyListener {

  /** Called when a configuration is ready. */
  void onConfigurationReady(Configuration configuration);

  /** Called when dismissed. */
  void onDismissed();
}
