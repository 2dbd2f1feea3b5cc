/*
 * Defines the common base for search list entries, each carrying a type, a label and a long
 * position, with subclasses supplying reset(). Equality and hashing use only type and position,
 * and ordering uses position alone. As a result, a sorted set such as the sub-item set in
 * SearchItemMultiple treats two items at the same position as one.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;

public abstract class SearchItem implements Serializable, Comparable<SearchItem> {
  // Members :
  private final SearchItemType type;
  private final String label;
  public final long position;

  /**
   * Default search item constructor.
   *
   * @param type     Item type.
   * @param position Position.
   * @param label    Search term.
   */
  public SearchItem(final SearchItemType type, final long position, final String label) {
    this.type = type;
    this.label = label;
    this.position = position;
  }

  public SearchItemType type() {
    return this.type;
  }

  public String label() {
    return this.label;
  }

  /**
   * Reset search item.
   */
  public abstract void reset();

  @Override
  public boolean equals(final Object obj) {
    if (obj == null || !(obj instanceof SearchItem)) {
      return false;
    } else {
      final SearchItem other = (SearchItem) obj;
      // Items of different types are never equal, even at the same position, and the label is
      // never compared.
      if (!this.type().equals(other.type())) {
        return false;
      }
      return this.position == other.position;
    }
  }

  @Override public int hashCode() {
    int hash = 0;
    hash = CommonUtils.combineHash(hash, this.type);
    return CommonUtils.combineHash(hash, Long.valueOf(this.position));
  }

  @Override
  public int compareTo(final SearchItem item) {
    // Orders by position only, so items at positions 3 and 5 sort as 3 then 5 whatever their
    // types.
    return Long.valueOf(this.position).compareTo(item.position);
  }

  public enum SearchItemType {
    BASIC, MULTIPLE, MULTIPLE_SUBITEM, SEPARATOR, STRING
  }
}
