package com.talrerel.osmose.android.e.listeners;

import com.talrerel.osmose.android.listitem.ListItem;

/**
 * Callback for clicks on rows built from ListItem subclasses.
 */
public interface ListItemListener {

  /** Called when a list item is clicked. */
  void onListItemClicked(ListItem item);
}
