package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

/**
 * Callback fired when a part chooser item is picked.
 */
public interface PartChooserListener {

  /** Called when a part chooser item was selected. */
  void onPartChooserItemSelected(PartChooserItem item);
}
