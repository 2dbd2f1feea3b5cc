/*
 * Fixes the SEPARATOR type and an empty value, so instances differ only by position; reset has
 * nothing to clear.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

/** A separator between search items; it holds no value. */
public class SearchItemSeparator extends SearchItem {

  public SearchItemSeparator(final int position) {
    super(SearchItemType.SEPARATOR, position, "");
  }

  @Override public void reset() {
  }
}
