/*
 * List row for a labeled switch whose checked flag mirrors a Checkable source. The constructor
 * reads the initial state and wraps the caller's listener so the flag is re-read after every
 * change, and refresh re-reads it on demand; equality uses the label, the source by identity and
 * the wrapped listener.
 */
package com.talrerel.osmose.android.listitem;

import android.widget.CompoundButton;

import com.talrerel.osmose.android.util.Checkable;

public class SwitchItem extends ListItem {

  public final String label;
  public final CompoundButton.OnCheckedChangeListener checkedListener;
  /**
   * Cached copy of the source state, stale until the wrapped listener fires or refresh runs.
   */
  public boolean checked;
  private final Checkable checkable;

  public SwitchItem(
      int position,
      String label,
      Checkable checked,
      CompoundButton.OnCheckedChangeListener checkedListener) {
    super(ListItemType.SWITCH, position);
    this.checkable = checked;
    this.checked = checked.isChecked();
    this.label = label;
    this.checkedListener =
        (buttonView, isChecked) -> {
          // The caller's listener runs first and the flag is then re-read from the source, so it
          // reflects what the callback did to the source rather than the isChecked argument.
          checkedListener.onCheckedChanged(buttonView, isChecked);
          this.checked = checked.isChecked();
        };
  }

  // <editor-fold desc="Override">

  @Override
  public final void refresh() {
    super.refresh();
    checked = checkable.isChecked();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    if (obj == null || obj.getClass() != SwitchItem.class) {
      return false;
    }
    SwitchItem other = (SwitchItem) obj;
    {
      if (!label.equals(other.label)) return false;
    }
    {
      if (checkable != other.checkable) return false;
    }
    {
      // The wrapper is a new lambda per instance, so two separately built rows differ here even
      // with the same arguments.
      if (checkedListener == null) {
        if (other.checkedListener != null) return false;
      } else if (!checkedListener.equals(other.checkedListener)) return false;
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
      result = prime * result + checkable.hashCode();
    }
    {
      result = prime * result + (checkedListener != null ? checkedListener.hashCode() : 0);
    }
    return result;
  }

  // </editor-fold>
}
