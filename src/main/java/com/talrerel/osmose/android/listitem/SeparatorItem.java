/*
 * Divider list row that carries only its SEPARATOR type and position.
 */
package com.talrerel.osmose.android.listitem;

public final class SeparatorItem extends ListItem {

  public SeparatorItem(int position) {
    super(ListItemType.SEPARATOR, position);
  }
}
