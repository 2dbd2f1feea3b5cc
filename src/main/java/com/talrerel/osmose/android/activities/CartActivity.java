/*
 * Shows the cart screen: creation sets the title, adds a CartFragment once under its tag and
 * inflates the cart toolbar menu. That menu's empty-cart item opens the empty-cart dialog through
 * the CART_IN_ACTIVITY controller. The CART navigation entry is selected on each start, and the
 * CART page is reported to analytics on every resume.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.talrerel.osmose.android.activities.fragments.CartFragment;
import com.talrerel.osmose.android.analytics.AnalyticsTracker;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.presentation.partchooser.CartController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.view.NavigationItem;
import com.talrerel.osmose.android.view.NavigationItem.NavigationType;

import java.util.List;

public class CartActivity extends BaseActivity {

  public static Intent createIntent(final Activity activity) {
    return new Intent(activity, CartActivity.class);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setTitle(R.string.title_activity_cart);

    // Restore or create fragments.
    if (getSupportFragmentManager().findFragmentByTag("cart_fragment_tag") == null) {
      // Only on first creation; after recreation the fragment manager has restored the fragment
      // under this tag.
      super.showFragment(CartFragment.newInstance(), "cart_fragment_tag");
    }

    // Supplies the menu_empty_cart item that onToolbarItemClick handles.
    addMenuItem(R.menu.cart);
  }

  /**
   * Both controllers are required: the toolbar handler casts the CART_IN_ACTIVITY controller to
   * CartController.
   */
  @Override
  protected final List<ControllerType> getSectionTypes() {
    // New types are appended to the list the base class returns, so its entries stay first.
    final List<ControllerType> sectionTypes = super.getSectionTypes();
    sectionTypes.add(ControllerType.CART_IN_ACTIVITY);
    sectionTypes.add(ControllerType.SENDER_IN_ACTIVITY);
    return sectionTypes;
  }

  @Override
  public void onStart() {
    selectNavigationItem(NavigationItem.forType(NavigationType.CART));
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen(AnalyticsTracker.Page.CART);
  }

  @Override
  public final boolean onToolbarItemClick(final MenuItem item) {
    if (item.getItemId() == R.id.menu_empty_cart) {
      ((CartController) getController(ControllerType.CART_IN_ACTIVITY)).showEmptyCartDialog();
      return true;
    }
    // Any other toolbar item falls through to the base handler, whose result is returned
    // unchanged.
    return super.onToolbarItemClick(item);
  }
}
