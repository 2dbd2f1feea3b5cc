/*
 * Represents one choice under a SearchItemMultiple, labelled by its tag's categorized name. It
 * keeps no selection of its own and reads it from the parent's choices map, so the parent owns
 * that state and reset() here has nothing to clear.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

public class SearchItemMultipleSubItem extends SearchItem {
  // Members :
  private final SearchItemMultiple parent;
  private final ServerTag tag;
  /**
   * True for the entry the parent builds for its default tag.
   */
  private final boolean isDefault;

  public SearchItemMultipleSubItem(
      final SearchItemMultiple parent, final ServerTag tag, final long position) {
    this(parent, tag, position, false);
  }

  public SearchItemMultipleSubItem(
      final SearchItemMultiple parent, final ServerTag tag, final long position,
      final boolean isDefault) {
    super(SearchItemType.MULTIPLE_SUBITEM, position, tag.nameWhenCategorized());
    this.parent = parent;
    this.tag = tag;
    this.isDefault = isDefault;
  }

  public boolean isDefault() {
    return this.isDefault;
  }

  public boolean isSelected() {
    return this.parent.isSelected(this);
  }

  @Override public void reset() {
  }

  public ServerTag tag() {
    return this.tag;
  }

  public SearchItemMultiple parent() {
    return this.parent;
  }
}
