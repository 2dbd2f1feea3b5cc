/*
 * Models a tag made of an id, a fixed category string and a name, with equality, hashing and
 * ordering built from all three. ProjectTagCategory pairs each named category with the string in
 * its dbValue field.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.interfaces.Tag;
import com.talrerel.osmose.core.util.CommonUtils;

public class LocalTag implements Tag, Comparable<LocalTag> {
  public static enum ProjectTagCategory {
    CUSTOMER_NAME("customer_name"), 
    USER_LOGIN("user_login"),
    CUSTOM("custom");
    public final String dbValue;

    private ProjectTagCategory(final String dbValue)  {
      this.dbValue = dbValue;
    }
  }

  /**
   * The id and name can change after construction, and both feed equals and hashCode, so changing
   * them while the tag sits in a hash set or map leaves it under its old hash.
   */
  private long id;
  private final String tagCategory;
  private String name;

  public LocalTag(final String name, final String tagCategory) {
    // Uses -1 as the id until setId replaces it.
    this(-1L, name, tagCategory);
  }

  public LocalTag(final long id, final String name, final String tagCategory) {
    this.id = id;
    this.tagCategory = tagCategory;
    this.name = name;
  }

  @Override
  public final long id() {
    return id;
  }

  public final void setId(final long id) {
    this.id = id;
  }

  @Override
  public final String name() {
    return name;
  }

  public final void setName(final String name) {
    this.name = name;
  }


  public final String category() {
    return tagCategory;
  }

  @Override
  public boolean equals(final Object rhs) {
    if (this == rhs) return true;
    if (rhs == null || getClass() != rhs.getClass()) return false;
    final LocalTag other = (LocalTag) rhs;
    // The id is compared first as a plain long; category and name go through objectsEqual.
    if (id != other.id()) return false;
    if (!CommonUtils.objectsEqual(tagCategory, other.tagCategory)) return false;
    if (!CommonUtils.objectsEqual(name, other.name)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = CommonUtils.combineHash(result, id);
    result = CommonUtils.combineHash(result, tagCategory);
    result = CommonUtils.combineHash(result, name);
    return result;
  }


  @Override
  public int compareTo(final LocalTag rhs) {
    // Tags sort by category, then by name, and the id is only a tie-break, e.g. two tags with the
    // same category and name are ordered by id.
    int result = CommonUtils.compareStrings(this.tagCategory, rhs.tagCategory);
    if (result == 0) {
      result = CommonUtils.compareStrings(this.name, rhs.name);
    }
    if (result == 0) {
      result = CommonUtils.compareNullable(this.id, rhs.id);
    }
    return result;
  }
}
