/*
 * Sends a recap for an item id, with optional parametric information, through the accessory
 * service. When the service runs the callback, a crouton message is shown whose action button
 * opens the cart screen from the calling activity.
 */
package com.talrerel.osmose.android.util;

import android.app.Activity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;

public final class CartAdder {

  public static void addToCart(
    final KeyedSubscriptions subscriptions,
    final BaseActivityInterface baseActivity,
    final Activity callingActivity,
    final long id,
    final Optional<ParametricInformation> parametricInformation
  ) {
    ConfiguratorController
      .getAccessoryService()
      .sendRecapWithInfo(
        subscriptions,
        id,
        parametricInformation,
        () ->
          baseActivity.showCrouton(
            new CroutonBuilder()
              .setAction(
                callingActivity.getString(R.string.cart_go_to_button),
                view -> callingActivity.startActivity(CartActivity.createIntent(callingActivity))
              )
              .setText(callingActivity.getString(R.string.cart_added_message))
              .config
          )
      );
  }
}
