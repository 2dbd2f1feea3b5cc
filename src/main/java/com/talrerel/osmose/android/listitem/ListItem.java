/*
 * Base for typed list rows that sort by position and compare by exact class, type and position;
 * subclasses extend equals and hashCode with their own fields and may override refresh.
 */
package com.talrerel.osmose.android.listitem;

import java.io.Serializable;

public abstract class ListItem implements Serializable, Comparable {

  public final ListItemType type;
  private final int position;

  @Override
  public int compareTo(final Object other) {
    // Throws ClassCastException for a non-ListItem argument, since the raw Comparable accepts any
    // object.
    final ListItem o = ((ListItem) other);
    return ((Integer) position).compareTo(o.position);
  }

  public ListItem(ListItemType type, int position) {
    this.type = type;
    this.position = position;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {
    // Requires an exact class match, so a row never equals an instance of another subclass even
    // with the same type and position.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    ListItem other = (ListItem) obj;
    {
      if (!type.equals(other.type)) return false;
    }
    {
      if (position != other.position) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final int prime = 31;
    {
      result = prime * result + type.hashCode();
    }
    {
      result = prime * result + position;
    }
    return result;
  }

  // endregion

  public void refresh() {}

  public enum ListItemType {
    EMPTY,
    BUTTON,
    TALREREL,
    LICENSE_FILE,
    SEPARATOR,
    SWITCH,
    TEXT_VALUE,
    TITLE
  }
}
