/*
 * A form row that carries a single title string. The title is added to FormItem's equality and
 * hash, and the exact class check keeps subclasses unequal to it.
 */
package com.talrerel.osmose.android.forms.items;

public class TitleRow extends FormItem {
  public final String title;

  public TitleRow(int groupPosition, String titleRes) {
    super(FormItemType.TITLE, groupPosition);
    this.title = titleRes;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    if (o == null || o.getClass() != TitleRow.class) return false;
    TitleRow other = (TitleRow) o;
    if (!this.title.equals(other.title)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = super.hashCode();
    hashCode = 31 * hashCode + title.hashCode();
    return hashCode;
  }
}
