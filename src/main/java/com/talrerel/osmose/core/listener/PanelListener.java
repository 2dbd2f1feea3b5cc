/*
 * Callbacks for starting, showing furniture, theme or cart, and hiding the panel or cart.
 */
package com.talrerel.osmose.core.listener;

public interface PanelListener {
  public void onStart();

  public void showFurniture();

  public void showTheme();

  public void hidePanel();

  public void showCart();

  public void hideCart();
}
