package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Callback fired when a single furniture is picked.
 */
public interface FurnitureSelectListener {

  /** Called when a furniture was selected. */
  void onFurnitureSelected(Furniture furniture);
}
