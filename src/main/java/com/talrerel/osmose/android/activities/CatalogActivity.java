/*
 * Shows catalog navigation for a NavigationRequest carried in the intent extras under
 * CATALOG_ITEM_KEY. Callers build that intent with createIntent, which also applies the link
 * flags. onCreate builds a CatalogFragment from that extra only when none exists, while
 * onNewIntent always replaces the fragment from the new extra and refreshes the navigation
 * selection. The catalog and datasheet controllers are added to the base section types, and the
 * help menu item picks a showcase from the request on top of the catalog controller's navigation
 * hierarchy.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.navigation.content.NavigationRequest.DisplayMode;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.view.NavigationItem.NavigationType;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.List;

public class CatalogActivity extends BaseActivity {

  public static void start(final Activity activity, final NavigationRequest request) {
    activity.startActivity(createIntent(activity, request));
  }

  public static void startForFurniture(
      final Activity activity,
      final Furniture furniture,
      final Optional<String> uniqueReference) {
    // Wraps the furniture and its optional reference in a furniture NavigationRequest and starts
    // the catalog with it.
    start(activity, NavigationRequest.forFurniture(furniture, uniqueReference));
  }

  public static Intent createIntent(
      final Activity activity, final NavigationRequest catalogItemToDisplay) {
    final Intent intent = new Intent(activity, CatalogActivity.class);
    final Bundle b = new Bundle();
    b.putSerializable("CATALOG_ITEM_KEY", catalogItemToDisplay);
    intent.putExtras(b);
    // Adds new-task and clear-task flags only when the caller is a LinkActivity whose last link
    // came from outside the app, so the catalog then starts a fresh task.
    LinkActivity.applyLinkFlags(activity, intent);
    return intent;
  }

  @Override
  protected final List<ControllerType> getSectionTypes() {
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.CATALOG_IN_ACTIVITY);
    sectionTypes.add(ControllerType.DATASHEET_IN_ACTIVITY);
    return sectionTypes;
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Restore or create fragments.
    showCatalogFragment(false);

    // The help item is left out when the disable_app_navigation_help resource flag is true.
    if (!getResources().getBoolean(R.bool.disable_app_navigation_help)) {
      addMenuItem(R.menu.help);
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Must come before the two calls below, which both read the request through getIntent; without
    // it they would still see the old request.
    setIntent(intent);
    showCatalogFragment(true);
    updateSelection();
  }

  @Override
  public void onStart() {
    updateSelection();

    super.onStart();
  }

  private void updateSelection() {
    final NavigationRequest request =
        (NavigationRequest) getIntent().getSerializableExtra("CATALOG_ITEM_KEY");
    // A null request or any display mode other than SEARCH_RESULTS selects the CATALOG entry; only
    // search results select SEARCH.
    if (request != null && request.displayMode == DisplayMode.SEARCH_RESULTS) {
      selectNavigationItem(NavigationItem.forType(NavigationType.SEARCH));
    } else {
      selectNavigationItem(NavigationItem.forType(NavigationType.CATALOG));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.CATALOG);
  }

  // Adds the catalog fragment when it is missing, or always when a refresh is forced
  private void showCatalogFragment(boolean forceRefresh) {
    if (getSupportFragmentManager().findFragmentByTag("CatalogFragmentTag") == null || forceRefresh) {
      super.showFragment(
          CatalogFragment.newInstance(
              0,
              ControllerType.CATALOG_IN_ACTIVITY,
              (NavigationRequest) getIntent().getSerializableExtra("CATALOG_ITEM_KEY")),
          "CatalogFragmentTag");
    }
  }

  @Override
  public final boolean onToolbarItemClick(final MenuItem item) {
    if (item.getItemId() == R.id.menu_open_help) {
      // Fallback kept when peek yields null or the request matches none of the branches below.
      String helpName = "CATALOG_SCREEN_CATEGORY_ID";
      final NavigationRequest request =
          ((CatalogView) getController(ControllerType.CATALOG_IN_ACTIVITY))
              .getNavigation().hierarchy.peek();

      if (request != null) {
        // For example, a request in ALL_CHILDREN mode, or one whose category has child items, gets
        // the furnitures help. A DATASHEET request without such a category gets one of the two
        // furniture helps, depending on whether the furniture is displayable.
        if (request.displayMode.equals(DisplayMode.ALL_CHILDREN)
            || (request.category.isPresent() && request.category.get().hasChildItems())) {
          helpName = "CATALOG_SCREEN_FURNITURES_ID";
        } else if (request.displayMode.equals(DisplayMode.DATASHEET)) {
          // A DATASHEET request must carry a configuration here, since the Optional get throws
          // when it is absent.
          if (request.getConfiguration().get().furniture().isDisplayable()) {
            helpName = "FURNITURE_SCREEN_VISUALIZE_ID";
          } else {
            helpName = "FURNITURE_SCREEN_NOVISUALIZE_ID";
          }
        }
      }
      requestShowcase(helpName);

      return true;
    }
    return super.onToolbarItemClick(item);
  }
}
