package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.chooser.PartChooserService;

/**
 * Callback fired when a part chooser category is picked.
 */
public interface RequestSelectionListener {

  /** Called when a request was selected. */
  void onRequestSelected(PartChooserService.PartChooserCategory requestCategory);
}
