/*
 * A form row that holds one subtitle string. Equality and hashing add that string to whatever
 * FormItem already compares, and only exact SubtitleRow instances can be equal.
 */
package com.talrerel.osmose.android.forms.items;

public class SubtitleRow extends FormItem {
  public final String subtitle;

  public SubtitleRow(int groupPosition, String subtitle) {
    super(FormItemType.SUBTITLE, groupPosition);
    this.subtitle = subtitle;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    if (o == null || o.getClass() != SubtitleRow.class) return false;
    SubtitleRow other = (SubtitleRow) o;
    // subtitle must be non-null here and in hashCode, or the call throws.
    if (!this.subtitle.equals(other.subtitle)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = super.hashCode();
    hashCode = 31 * hashCode + subtitle.hashCode();
    return hashCode;
  }
}
