/*
 * Heading list row holding one title string, which equals and hashCode add to the base type and
 * position.
 */
package com.talrerel.osmose.android.listitem;

public class TitleItem extends ListItem {

  public final String title;

  public TitleItem(int position, String title) {
    super(ListItemType.TITLE, position);
    this.title = title;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    if (obj == null || obj.getClass() != TitleItem.class) {
      return false;
    }
    TitleItem other = (TitleItem) obj;
    {
      if (!title.equals(other.title)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final int prime = 31;
    {
      // Starting from 0 this step copies the base hash, so base 5 and title hash 2 give 31 * 5 + 2
      // = 157.
      result = prime * result + super.hashCode();
    }
    {
      result = prime * result + title.hashCode();
    }
    return result;
  }

  // endregion
}
