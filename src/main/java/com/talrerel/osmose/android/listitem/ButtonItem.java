/*
 * List row holding a label and a click handler; equality and hashing extend the base type and
 * position comparison with both fields.
 */
package com.talrerel.osmose.android.listitem;

import android.view.View;

public class ButtonItem extends ListItem {

  public final String label;
  public final View.OnClickListener clickListener;

  /**
   * Label and listener must be non-null, because equals and hashCode call methods on both without
   * checks.
   */
  public ButtonItem(int position, String label, View.OnClickListener clickListener) {
    super(ListItemType.BUTTON, position);
    this.label = label;
    this.clickListener = clickListener;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    if (obj == null || obj.getClass() != ButtonItem.class) {
      return false;
    }
    ButtonItem other = (ButtonItem) obj;
    {
      if (!label.equals(other.label)) return false;
    }
    {
      // Listeners are compared with their own equals, which for a lambda or anonymous class is
      // identity.
      if (!clickListener.equals(other.clickListener)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final int prime = 31;
    {
      result = prime * result + super.hashCode();
    }
    {
      result = prime * result + label.hashCode();
    }
    {
      result = prime * result + clickListener.hashCode();
    }
    return result;
  }

  // endregion
}
