/*
 * Callback contract reporting a configuration along with whether it is now selected.
 */
package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

public interface ConfigurationToggleListener {

  /** Called when configuration is toggled. */
  void onConfigurationToggled(Configuration configuration, boolean isSelected);
}
