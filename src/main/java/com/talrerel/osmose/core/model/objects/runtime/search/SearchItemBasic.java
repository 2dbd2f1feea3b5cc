/*
 * Wraps one tag as a BASIC search entry labelled by the tag's category or name. Its selected flag
 * can be set directly, cleared by reset(), or restored from a list of ids.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;

public class SearchItemBasic extends SearchItem {
  // Members :
  private final ServerTag tag;
  private boolean selected;

  public SearchItemBasic(final ServerTag tag, final int position) {
    super(SearchItemType.BASIC, position, tag.categoryOrName());
    this.tag = tag;
  }

  @Override public void reset() {
    this.setSelected(false);
  }

  public ServerTag tag() {
    return this.tag;
  }

  public boolean selected() {
    return this.selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }

  public void loadSelection(final List<Long> selection) {
    // Selected exactly when the tag id is in the list, so an empty list deselects it.
    this.selected = selection.contains(this.tag.id());
  }
}
