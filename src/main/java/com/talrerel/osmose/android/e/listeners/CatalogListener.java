package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.core.model.objects.server.Catalog;

/**
 * Callback fired when the user picks a catalog.
 */
public interface CatalogListener {

  /** Called when a catalog was selected. */
  void onCatalogSelected(Catalog catalog);
}
