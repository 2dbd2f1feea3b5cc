/*
 * Callback interface only: two notifications from the cart controller and one query,
 * getRecapSender, that the view answers.
 */
package com.talrerel.osmose.android.presentation.views.cart;

import com.talrerel.osmose.android.presentation.partchooser.RecapSender;

/**
 * A view of the cart, registered with the cart controller: told when the cart's items load and
 * while they are sent, and giving the sender the cart is sent with.
 */
public interface CartListener {

  void onLoading();

  void onLoaded();

  RecapSender getRecapSender();
}
