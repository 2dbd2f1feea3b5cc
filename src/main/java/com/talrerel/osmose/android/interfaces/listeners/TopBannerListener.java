/*
 * Callback interface only, with one setter per side, so each side panel updates its own margin.
 */
package com.talrerel.osmose.android.interfaces.listeners;

/**
 * The configurator's top banner, told how much room the side panels take on its left and right.
 */
public interface TopBannerListener {

  void setLeftMargin(int marginOffset);

  void setRightMargin(int marginOffset);
}
