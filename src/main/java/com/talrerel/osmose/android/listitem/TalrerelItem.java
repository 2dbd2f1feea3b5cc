/*
 * List row of TALREREL type carrying a title, description and footer; equality and hashing add all
 * three strings to the base type and position.
 */
package com.talrerel.osmose.android.listitem;

public class TalrerelItem extends ListItem {

  public final String description;
  public final String title;
  public final String footer;

  /**
   * Parameter order is title, description, footer; all three must be non-null because equals and
   * hashCode call methods on them.
   */
  public TalrerelItem(int position, String title, String description, String footer) {
    super(ListItemType.TALREREL, position);
    this.description = description;
    this.title = title;
    this.footer = footer;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    if (obj == null || obj.getClass() != TalrerelItem.class) {
      return false;
    }
    TalrerelItem other = (TalrerelItem) obj;
    {
      if (!title.equals(other.title)) return false;
    }
    {
      if (!description.equals(other.description)) return false;
    }
    {
      if (!footer.equals(other.footer)) return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final int prime = 31;
    {
      // Fields fold in the order equals checks them, so a base hash h gives ((31h + title) * 31 +
      // description) * 31 + footer.
      result = prime * result + super.hashCode();
    }
    {
      result = prime * result + title.hashCode();
    }
    {
      result = prime * result + description.hashCode();
    }
    {
      result = prime * result + footer.hashCode();
    }
    return result;
  }

  // endregion
}
