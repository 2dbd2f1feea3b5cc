/*
 * Describes a location that an accessory can be attached to: optional tab and guidance texts, an
 * internal id, rotation, removal and shade panel flags, and the tags that male locations compare
 * against. The internal id is the key this class matches on, both for filter lists and for pairing
 * part targets with locations by their compatibility string. Instances are built once from a
 * LocationTempData holder and are read-only afterwards.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AssemblyLocation extends BaseTarget {
  private final Optional<String> zonesGuidance;
  private final Optional<String> locationTab;
  private final Optional<String> zonesTab;
  private final String internalId;
  private final boolean removable;
  private final boolean rotatable;
  private final boolean allowParentRotation;
  private final boolean allowShadePanel;
  /**
   * Compared against AssemblyMaleLocation tags to decide compatibility and similarity.
   */
  private final AssemblyTags tags;

  /**
   * Copies every holder field as is; the Optional fields may hold absent values, and the
   * constructor does not check the holder for null.
   */
  public AssemblyLocation(final LocationTempData data) {
    super(data);
    this.zonesGuidance = data.zonesGuidance;
    this.locationTab = data.locationTab;
    this.zonesTab = data.zonesTab;
    this.internalId = data.internalId;
    this.removable = data.removable;
    this.rotatable = data.rotatable;
    this.allowParentRotation = data.allowParentRotation;
    this.allowShadePanel = data.allowShadePanel;
    this.tags = data.tags;
  }

  public final Optional<String> zonesGuidance() {
    return this.zonesGuidance;
  }

  public final Optional<String> locationTab() {
    return this.locationTab;
  }

  public final Optional<String> zonesTab() {
    return this.zonesTab;
  }

  public final String internalId() {
    return this.internalId;
  }

  @Override
  public final boolean isRemovable() {
    return this.removable;
  }

  public final boolean isRotatable() {
    return this.rotatable;
  }

  public final boolean allowShadePanel() {
    return this.allowShadePanel;
  }

  public final boolean allowParentRotation() {
    return this.allowParentRotation;
  }

  public final AssemblyTags tags() {
    return tags;
  }

  /**
   * Matches on the internal id alone, by exact string equality; the numeric id and the tags play
   * no part.
   */
  @Override
  public boolean matches(final List<String> filter) {
    return filter.contains(this.internalId);
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.assemblyLocations;
  }

  @Override
  public String toString() {
    return super.toString() + " Internal id : " + this.internalId;
  }

  /**
   * Indexes the targets by their compatibility string, then maps the id of each location whose
   * internal id equals one of those strings to that target. Example: targets "A" and "B", with
   * locations 5 ("A") and 6 ("C"), give {5 → target A}.
   */
  public static Map<Long, PartInstance.PartTarget> filterOverridableTargets(
      final Collection<AssemblyLocation> locations,
      final Collection<PartInstance.PartTarget> targets) {
    final Map<Long, PartInstance.PartTarget> result = Maps.newHashMap();
    final Map<String, PartInstance.PartTarget> filterDict = Maps.newHashMapWithExpectedSize(targets.size());
    for (final PartInstance.PartTarget target : targets) {
      // If two targets share a compatibility string, the later one replaces the earlier in the
      // index.
      filterDict.put(target.targetForCompatibility(), target);
    }

    for (final AssemblyLocation loc : locations) {
      // Locations with no matching target are left out of the result, not mapped to null.
      if (filterDict.containsKey(loc.internalId)) {
        result.put(loc.id(), filterDict.get(loc.internalId));
      }
    }
    return result;
  }

  /**
   * Public mutable fields filled by a loader before the AssemblyLocation constructor reads them.
   */
  public static final class LocationTempData extends BaseTarget.TargetTempData {
    public Optional<String> zonesGuidance;
    public Optional<String> locationTab;
    public Optional<String> zonesTab;
    public String internalId;
    public boolean removable;
    public boolean rotatable;
    public boolean allowParentRotation;
    public boolean allowShadePanel;
    public AssemblyTags tags;
  }
}
