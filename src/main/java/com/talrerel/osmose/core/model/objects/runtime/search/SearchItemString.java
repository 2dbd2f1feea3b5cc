/*
 * Holds a free-text STRING search entry whose value is absent until set and becomes absent again
 * after reset().
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import static com.google.common.base.Optional.absent;

import com.google.common.base.Optional;

public class SearchItemString extends SearchItem {
  // Members :
  private Optional<String> value;

  public SearchItemString(final String label, final int position) {
    super(SearchItemType.STRING, position, label);
    this.value = absent();
  }

  @Override public void reset() {
    this.setValue(absent());
  }

  public Optional<String> value() {
    return this.value;
  }

  public void setValue(final Optional<String> value) {
    this.value = value;
  }
}
