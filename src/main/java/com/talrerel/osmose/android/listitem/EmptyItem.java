/*
 * Blank list row that carries only its EMPTY type and position.
 */
package com.talrerel.osmose.android.listitem;

public final class EmptyItem extends ListItem {

  public EmptyItem(int position) {
    super(ListItemType.EMPTY, position);
  }
}
