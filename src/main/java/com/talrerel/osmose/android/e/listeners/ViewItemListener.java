package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.android.view.NavigationItem;

/**
 * Callback fired when a navigation view item is clicked.
 */
public interface ViewItemListener {

  /** Called when a view item is clicked. */
  void onViewItemClicked(NavigationItem item);
}
