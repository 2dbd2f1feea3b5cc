package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.chooser.PartChooserService;

/**
 * Callback fired when an action on a chooser section is triggered.
 */
public interface RequestActionListener {

  /** Called when a request action was triggered. */
  void onRequestActionTriggered(PartChooserService.ChooserSection request);
}
