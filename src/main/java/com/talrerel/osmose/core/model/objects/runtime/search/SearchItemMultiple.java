/*
 * Groups several tags under one MULTIPLE search entry, keeping a sorted map from each tag to its
 * selected flag and a sorted set of sub-items placed just after the parent. Entries with ids >= 0
 * are the real choices, and the default tag's flag is recomputed as true whenever none of them is
 * selected. setSelected keeps that map, the default flag and the ShadeSearch tags under this
 * item's position in step.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SearchItemMultiple extends SearchItem {
  // Members :
  private final SortedMap<ServerTag, Boolean> choices = new TreeMap<>();
  private final TreeSet<SearchItemMultipleSubItem> subItems = Sets.newTreeSet();
  private final ServerTag defaultTag;
  private boolean isExpanded;

  public SearchItemMultiple(
      final Catalog catalog, final String defaultName, final String label, final int position) {
    super(SearchItemType.MULTIPLE, position, label);
    this.defaultTag = new ServerTag(Long.MIN_VALUE, defaultName, catalog, Integer.MIN_VALUE);
    this.choices.put(this.defaultTag, true);
    this.subItems.add(
        new SearchItemMultipleSubItem(this, this.defaultTag, position + 1, true));
  }

  @Override public void reset() {
    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      // Deselects every entry with id >= 0 and selects every other one.
      entry.setValue(!(entry.getKey().id() >= 0));
    }
  }

  public boolean isExpanded() {
    return this.isExpanded;
  }

  public void setExpanded(final boolean isExpanded) {
    this.isExpanded = isExpanded;
  }

  public void addChoices(final List<ServerTag> newTags) {
    // Numbers new sub-items after the existing ones: with the parent at 10 and only the default
    // sub-item at 11, two new tags get 12 and 13.
    long pos = this.position + this.subItems.size() + 1L;
    for (final ServerTag tag : newTags) {
      this.choices.put(tag, false);
      this.subItems.add(new SearchItemMultipleSubItem(this, tag, pos));
      ++pos;
    }
  }

  public Map<ServerTag, Boolean> choices() {
    return this.choices;
  }

  public Set<SearchItemMultipleSubItem> subItems() {
    return this.subItems;
  }

  public int selectedItemsCount() {
    int count = 0;
    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      if (entry.getKey().id() >= 0 && entry.getValue()) {
        ++count;
      }
    }
    return count;
  }

  public void setSelected(
      final ServerTag tag, final boolean select, final ShadeSearch shadeSearch) {
    // Selecting a negative-id tag clears every selected real choice and removes each from
    // ShadeSearch; deselecting one changes nothing there.
    if (tag.id() < 0) {
      if (select) {
        for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
          if (entry.getKey().id() >= 0 && entry.getValue()) {
            entry.setValue(false);
            shadeSearch.removeTag(this.position, entry.getKey().id());
          }
        }
      }
    } else if (select) {
      shadeSearch.addTag(this.position, tag.id());
    } else {
      shadeSearch.removeTag(this.position, tag.id());
    }
    // Tags not already in the map still reach ShadeSearch but gain no entry.
    if (this.choices.containsKey(tag)) {
      this.choices.put(tag, select);
    }
    // Recomputed last, so deselecting the default while no real choice is selected leaves it
    // selected.
    this.choices.put(this.defaultTag, this.selectedItemsCount() <= 0);
  }

  public void loadSelection(final List<Long> selection) {
    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      if (entry.getKey().id() >= 0) {
        entry.setValue(selection.contains(entry.getKey().id()));
      }
    }
    this.choices.put(this.defaultTag, this.selectedItemsCount() <= 0);
  }

  public boolean isSelected(final SearchItemMultipleSubItem item) {
    // The tag must be a key of the map, since its flag is unboxed.
    return this.choices.get(item.tag());
  }
}
