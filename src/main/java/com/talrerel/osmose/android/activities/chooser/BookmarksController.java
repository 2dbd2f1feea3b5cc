/*
 * Opens the catalog screen on a bookmarked furniture item. When an item is selected, the
 * controller looks up the company that owns the item's catalog and starts the catalog activity
 * with a navigation request titled with the bookmarks screen name. State is saved only while the
 * controller is active, and open records the opening mode and marks the controller ready.
 */
package com.talrerel.osmose.android.activities.chooser;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.FurnitureChooser;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;

public final class BookmarksController extends BaseFragment implements FurnitureChooser {
  public BookmarksController(final ActivityType.ControllerType controllerType) {
    super(controllerType);
  }

  @Override
  public final void saveState(Bundle state) {
    // An inactive controller returns early and writes nothing to the bundle.
    if (!isActive()) {
      return;
    }

    super.saveState(state);
  }

  @Override
  public final void onFurnitureSelected(final Furniture furniture) {
    // The company comes from the cache keyed by the furniture's catalog, because the navigation
    // request needs the catalog, its company and the furniture id together.
    final Company company = DataCaches.getCompanyCache().getCompanyByCatalog(furniture.catalog());
    CatalogActivity.start(
        activity,
        new NavigationRequest(
            furniture.catalog(),
            company,
            furniture.id(),
            Optional.of(getStringResource(R.string.title_activity_bookmarks))));
  }

  @Override
  public final void open(OpeningMode delegate) {
    this.openingMode = delegate;
    ready = true;
  }
}
