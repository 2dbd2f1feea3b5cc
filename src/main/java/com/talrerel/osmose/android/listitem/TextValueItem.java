/*
 * List row pairing a label with a value, compared and hashed on both plus the base type and
 * position.
 */
package com.talrerel.osmose.android.listitem;

public class TextValueItem extends ListItem {

  public final String value;

  public final String label;

  public TextValueItem(String label, String value) {
    // Every instance gets position 7, so two such rows tie under compareTo and differ in equals
    // only by label and value.
    super(ListItemType.TEXT_VALUE, 7);
    this.value = value;
    this.label = label;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {

    if (!super.equals(obj)) {
      return false;
    }

    if (obj == null || obj.getClass() != TextValueItem.class) {
      return false;
    }

    TextValueItem other = (TextValueItem) obj;

    if (!label.equals(other.label)) return false;
    if (!value.equals(other.value)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 0;

    result = prime * result + super.hashCode();
    result = prime * result + label.hashCode();
    result = prime * result + value.hashCode();

    return result;
  }

  // endregion
}
