/*
 * A form row that pairs a label with a value string. Both strings join FormItem's equality and
 * hash, and only exact TextValueRow instances compare equal.
 */
package com.talrerel.osmose.android.forms.items;

public class TextValueRow extends FormItem {
  public final String value;
  public final String label;

  public TextValueRow(int groupPosition, String titleRes, String value) {
    super(FormItemType.TEXT_VALUE, groupPosition);
    this.value = value;
    this.label = titleRes;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    if (o == null || o.getClass() != TextValueRow.class) return false;
    TextValueRow other = (TextValueRow) o;
    // label and value must both be non-null, here and in hashCode.
    if (!this.label.equals(other.label)) return false;
    if (!this.value.equals(other.value)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = super.hashCode();
    hashCode = 31 * hashCode + label.hashCode();
    hashCode = 31 * hashCode + value.hashCode();
    return hashCode;
  }
}
