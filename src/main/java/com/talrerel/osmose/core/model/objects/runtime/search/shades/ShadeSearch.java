/*
 * Holds the mutable state of a shade search: selected tag ids grouped by tag group, an optional
 * free-text string, and an optional section and category. Callers add or remove tags and set the
 * text or the section and category, then simplifiedOutput copies that state into a
 * ShadeSearchOutput, whose has and matches methods a consumer checks before reading values. reset
 * returns every part to empty or absent. Because removeTag drops a group once its last tag goes
 * and addTag always adds a tag to the group it creates, every key left in the map has at least one
 * tag.
 */
package com.talrerel.osmose.core.model.objects.runtime.search.shades;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles search specific variables and data.
 */
public class ShadeSearch implements Serializable {
  /**
   * Keyed by tag group id; a set per group means adding the same tag twice keeps a single entry.
   */
  private final Map<Long, Set<Long>> selectedSearchTagIds = Maps.newHashMap();
  // Initial-state.
  private com.google.common.base.Optional<String> currentSearchString;
  private com.google.common.base.Optional<Long> categoryId;
  private com.google.common.base.Optional<Long> sectionNumber;

  /**
   * Every Optional starts absent rather than null, so the getters and simplifiedOutput never hand
   * out null.
   */
  public ShadeSearch() {
    currentSearchString = com.google.common.base.Optional.absent();
    categoryId = com.google.common.base.Optional.absent();
    sectionNumber = com.google.common.base.Optional.absent();
  }

  /**
   * What to search for, and where to search.
   *
   * @param sectionNumber The section number.
   * @param categoryId The category ID.
   */
  public final void setSectionAndCategory(
      final long sectionNumber, final long categoryId) {
    // Section and category always become present together; only reset makes them absent again.
    this.categoryId = com.google.common.base.Optional.of(categoryId);
    this.sectionNumber = com.google.common.base.Optional.of(sectionNumber);
  }

  /**
   * Returns a new list, so changing it does not touch the stored set; an unknown group gives an
   * empty list, and the order follows HashSet iteration.
   */
  public List<Long> selectedTagIdsForGroup(final long shadeTagGroupId) {
    final List<Long> result = Lists.newArrayList();
    final Set<Long> set = selectedSearchTagIds.get(shadeTagGroupId);
    if (set != null) {
      result.addAll(set);
    }
    return result;
  }

  /**
   * Builds one inner list per group that has tags, e.g. {3:{7,9}, 5:{2}} gives [[7,9],[2]] in map
   * iteration order; it returns absent instead of an empty list when there is nothing to filter
   * on.
   */
  public com.google.common.base.Optional<List<List<Long>>> selectedTagIds() {
    final List<List<Long>> selectedTagIds = Lists.newArrayList();
    for (final Map.Entry<Long, Set<Long>> entry :
         selectedSearchTagIds.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        selectedTagIds.add(Lists.newArrayList(entry.getValue()));
      }
    }
    if (selectedTagIds.isEmpty()) {
      return com.google.common.base.Optional.absent();
    } else {
      return com.google.common.base.Optional.of(selectedTagIds);
    }
  }

  public com.google.common.base.Optional<String> currentSearchString() {
    return currentSearchString;
  }

  /**
   * The group's set is created on its first tag.
   */
  public void addTag(final long shadeTagGroupId, final long shadeTagId) {
    Set<Long> searchIds = selectedSearchTagIds.get(shadeTagGroupId);
    if (searchIds == null) {
      searchIds = Sets.newHashSet();
      selectedSearchTagIds.put(shadeTagGroupId, searchIds);
    }
    searchIds.add(shadeTagId);
  }

  /**
   * An unknown group or tag is ignored; removing the last tag drops the group key, which keeps
   * isActive from seeing an empty group.
   */
  public void removeTag(
      final long shadeTagGroupId, final long shadeTagId) {
    final Set<Long> tagsForGroup =
        selectedSearchTagIds.get(shadeTagGroupId);
    if (tagsForGroup != null) {
      tagsForGroup.remove(shadeTagId);
      if (tagsForGroup.isEmpty()) {
        selectedSearchTagIds.remove(shadeTagGroupId);
      }
    }
  }

  /**
   * A present empty string is stored as given, but isActive and hasText treat it like no text.
   */
  public void setSearchString(
      final com.google.common.base.Optional<String> searchString) {
    currentSearchString = searchString;
  }

  /**
   * tagIds is a freshly built list of lists, while the text, category and section Optionals are
   * passed over as they are.
   */
  public final ShadeSearchOutput simplifiedOutput() {
    final ShadeSearchOutput result = ShadeSearchOutput.empty();
    result.tagIds = selectedTagIds();
    result.text = currentSearchString();
    result.categoryId = categoryId;
    result.sectionNumber = sectionNumber;
    return result;
  }

  public void reset() {
    selectedSearchTagIds.clear();
    currentSearchString = com.google.common.base.Optional.absent();
    sectionNumber = com.google.common.base.Optional.absent();
    categoryId = com.google.common.base.Optional.absent();
  }

  /**
   * Section and category do not count: only a selected tag or non-empty text makes the search
   * active.
   */
  public boolean isActive() {
    return !selectedSearchTagIds.isEmpty()
        ||
        (
            currentSearchString.isPresent()
                &&
                !currentSearchString.get().isEmpty()
        );
  }

  /**
   * Holds informations specific to the search for shades.
   */
  public static class ShadeSearchOutput implements Serializable {
    private com.google.common.base.Optional<List<List<Long>>> tagIds;
    private com.google.common.base.Optional<String> text;
    private com.google.common.base.Optional<Long> categoryId;
    private com.google.common.base.Optional<Long> sectionNumber;

    public ShadeSearchOutput() {
      tagIds = com.google.common.base.Optional.absent();
      text = com.google.common.base.Optional.absent();
      categoryId = com.google.common.base.Optional.absent();
      sectionNumber = com.google.common.base.Optional.absent();
    }

    public static ShadeSearchOutput empty() {
      return new ShadeSearchOutput();
    }

    /**
     * Calls get() on tagIds without a presence check, so callers should check hasTags first. The
     * same applies to text() with hasText and categoryId() with hasCategory.
     */
    public final List<List<Long>> tags() {
      return tagIds.get();
    }

    public final boolean hasTags() {
      // A present but empty list also counts as no tags.
      return tagIds.isPresent() && !tagIds.get().isEmpty();
    }

    public final String text() {
      return text.get();
    }

    public final boolean hasText() {
      return text.isPresent() && !text.get().isEmpty();
    }

    /**
     * Unboxes the stored value; call hasCategory first, since get on an absent Optional throws.
     */
    public final long categoryId() {
      return categoryId.get();
    }

    public final boolean hasCategory() {
      return categoryId.isPresent();
    }

    /**
     * An absent section matches every section; with section 4 stored, only 4 matches.
     */
    public final boolean matchesSection(final long sectionNumber) {
      return !this.sectionNumber.isPresent()
          || this.sectionNumber.get() == sectionNumber;
    }
  }
}
