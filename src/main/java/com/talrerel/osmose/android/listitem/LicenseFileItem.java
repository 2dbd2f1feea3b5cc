/*
 * List row naming a license file with a number; equality and hashing combine the base type and
 * position with the file name.
 */
package com.talrerel.osmose.android.listitem;

public class LicenseFileItem extends ListItem {

  public final String fileName;
  public final int number;

  public LicenseFileItem(int position, String fileName, int number) {
    super(ListItemType.LICENSE_FILE, position);
    this.fileName = fileName;
    this.number = number;
  }

  // region Overrides

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    if (obj == null || obj.getClass() != LicenseFileItem.class) {
      return false;
    }
    LicenseFileItem other = (LicenseFileItem) obj;
    {
      // The number field is left out of equals and hashCode, so two rows differing only in number
      // compare equal.
      if (!fileName.equals(other.fileName)) return false;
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
      result = prime * result + fileName.hashCode();
    }
    return result;
  }

  // endregion
}
