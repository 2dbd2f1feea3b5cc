package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * Callback fired when a configuration row is clicked.
 */
public interface ConfigurationListener {

  /** Called when a configuration is clicked. */
  void onConfigurationSelected(Configuration configuration);
}
