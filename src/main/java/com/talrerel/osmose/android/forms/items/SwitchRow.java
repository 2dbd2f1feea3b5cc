/*
 * A form switch row that mirrors a Checkable source. checked is seeded from the source, refreshed
 * by refresh(), and read again after each toggle once the caller's listener has run. The wrapped
 * listener is exposed as checkedListener so the view can attach it.
 */
package com.talrerel.osmose.android.forms.items;

import android.widget.CompoundButton;

import com.talrerel.osmose.android.util.Checkable;

public class SwitchRow extends FormItem {
  private final Checkable toggleSource;
  public final String title;
  /**
   * This field is public and mutable. The constructor, refresh and the wrapped listener all set it
   * from toggleSource, never from the switch itself.
   */
  public boolean checked;

  public SwitchRow(
      int groupPosition, String titleRes, Checkable toggleSource, CompoundButton.OnCheckedChangeListener listener) {
    super(FormItemType.SWITCH, groupPosition);
    this.toggleSource = toggleSource;
    checked = toggleSource.isChecked();
    this.title = titleRes;
    // Forwards the change, then re-reads the state from the source
    checkedListener = (switchButton, isChecked) -> {
      listener.onCheckedChanged(switchButton, isChecked);
      // Reading the source instead of isChecked keeps the row in step if the listener declined or
      // altered the change.
      this.checked = toggleSource.isChecked();
    };
  }

  @Override
  public final void refresh() {
    checked = toggleSource.isChecked();
  }

  public final CompoundButton.OnCheckedChangeListener checkedListener;

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    if (o == null || o.getClass() != SwitchRow.class) return false;
    SwitchRow other = (SwitchRow) o;
    if (!this.title.equals(other.title)) return false;
    // Sources are compared by identity. checked is left out of equals and hashCode, so rows that
    // differ only in state compare equal.
    if (this.toggleSource != other.toggleSource) return false;
    if (this.checkedListener == null) {
      if (other.checkedListener != null) return false;
    } else {
      // Each constructor call makes a fresh lambda that captures this row, so separately built
      // rows differ here.
      if (!this.checkedListener.equals(other.checkedListener)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = super.hashCode();
    hashCode = 31 * hashCode + title.hashCode();
    hashCode = 31 * hashCode + toggleSource.hashCode();
    hashCode = 31 * hashCode + (checkedListener != null ? checkedListener.hashCode() : 0);
    return hashCode;
  }
}
