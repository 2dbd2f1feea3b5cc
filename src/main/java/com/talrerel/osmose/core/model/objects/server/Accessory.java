/*
 * Models an accessory part that hangs on a furniture configuration through male connection points,
 * built once from an AccessoryTempData holder and then filled through the live maps it hands out.
 * Accessory targets live in two maps keyed by Long: locations answer for
 * ModifiableType.ACCESSORIES and zones for ModifiableType.SHADES, and each targets lookup switches
 * on that type to pick one. While the accessory is linked to a Configuration, its reference, price
 * and ecotax pass through that configuration's overriders, and linking or unlinking tells the
 * overriders. bestCompatibleLocations asks each male location for its best candidates and keeps
 * those with the highest score.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Accessory extends BasePart implements EcolixOptionnable, Modifiable {
  /**
   * Assembly locations reached through targets(ACCESSORIES); the map itself is handed out, so
   * anything a caller puts there belongs to this accessory.
   */
  private final Map<Long, BaseTarget> locations = Maps.newHashMap();
  private final Map<Long, BaseTarget> zones = Maps.newHashMap();
  private final List<AssemblyMaleLocation> maleLocations = Lists.newArrayList();
  private final Map<Long, EcolixOption> ecolixOptions = Maps.newHashMap();
  /**
   * Final and changed only in place through set, so a Placement obtained from transformations()
   * sees later calls to setTransformations.
   */
  private final Placement transformations = new Placement(new Vector32(), new Rgba());
  /**
   * Maps a zone target id to the id of the shade last chosen on that zone;
   * copyShadePreferencesFrom fills it and copy carries it over.
   */
  private final Map<Long, Long> shadePreferenceByZone = Maps.newHashMap();
  private final boolean isEcolixFurniture;
  private final BigDecimal surface;
  private final ShadeOpacityStyle shadeOpacityStyle;
  private final ShadeRotationStyle shadeRotationStyle;
  private final VolumeCheckerData volumeCheckerData;
  private final boolean hasIncrementalAnchorId;
  private final BigDecimal x;
  private final BigDecimal y;
  private final BigDecimal z;

  /**
   * Copies only the scalar settings; every map and the male location list start empty, and copy is
   * what fills them on a duplicate.
   */
  public Accessory(final AccessoryTempData data) {
    super(data);
    this.isEcolixFurniture = data.isEcolixFurniture;
    this.surface = data.surface;
    this.shadeOpacityStyle = data.shadeOpacityStyle;
    this.shadeRotationStyle = data.shadeRotationStyle;
    // The temp holder's checker data is turned into its own VolumeCheckerData object rather than
    // kept as is.
    this.volumeCheckerData = new VolumeCheckerData(data.volumeCheckerTempData);
    this.hasIncrementalAnchorId = data.hasIncrementalAnchorId;
    this.x = data.x;
    this.y = data.y;
    this.z = data.z;
  }

  /**
   * Duplicates the accessory while keeping the relationship it already has.
   */
  public final Accessory copy() {
    return copy(relationship());
  }

  /**
   * Builds a fresh temp holder via fillTempData with the given relationship, adds this accessory's
   * own fields and constructs the copy, then copies the placement values and the map and list
   * contents. The new collections hold the same target, option and male location objects as this
   * one.
   */
  public final Accessory copy(final PartInstance newRelationship) {
    final AccessoryTempData data = new AccessoryTempData();
    fillTempData(data, newRelationship);
    data.isEcolixFurniture = this.isEcolixFurniture;
    data.surface = this.surface;
    data.shadeOpacityStyle = this.shadeOpacityStyle;
    data.shadeRotationStyle = this.shadeRotationStyle;
    // The new holder's checker part is filled from this accessory's checker data, so the
    // constructor can build the copy's VolumeCheckerData from it.
    data.volumeCheckerTempData.mergeWith(this.volumeCheckerData);
    data.hasIncrementalAnchorId = this.hasIncrementalAnchorId;
    data.x = this.x;
    data.y = this.y;
    data.z = this.z;
    final Accessory result = new Accessory(data);
    copyExtraInfoIn(result);
    result.setTransformations(this.transformations);
    result.locations.putAll(this.locations);
    result.zones.putAll(this.zones);
    result.maleLocations.addAll(this.maleLocations);
    result.ecolixOptions.putAll(this.ecolixOptions);
    result.shadePreferenceByZone.putAll(this.shadePreferenceByZone);
    return result;
  }

  /**
   * Absent when no shade preference was ever recorded for the zone.
   */
  public final Optional<Long> shadePreferenceOnZone(final long zoneId) {
    return Optional.fromNullable(this.shadePreferenceByZone.get(zoneId));
  }

  /**
   * Clears first, so preferences for zones that carry no shade on the other accessory are dropped.
   * Each shade is keyed by the target id in its compatibility, and when two shades share a target
   * the later one wins.
   */
  public final void copyShadePreferencesFrom(final Accessory other) {
    this.clearShadePreferences();
    for (final Shade otherShade : other.shadesOnItem()) {
      this.shadePreferenceByZone.put(
          otherShade.relationship().compatibility().targetId, otherShade.id());
    }
  }

  public final void clearShadePreferences() {
    this.shadePreferenceByZone.clear();
  }

  /**
   * Calls the base hook first, then registers this accessory with the configuration's overriders;
   * the unlink hook below does the same in reverse.
   */
  @Override
  protected void onConfigurationLinked(final Configuration configuration) {
    super.onConfigurationLinked(configuration);
    configuration.overriders().notifyItemAdded(this);
  }

  @Override
  protected void onConfigurationUnlinked(final Configuration configuration) {
    super.onConfigurationUnlinked(configuration);
    configuration.overriders().notifyItemRemoved(this);
  }

  /**
   * When linked, the overriders get the base reference and return the one to show; when unlinked,
   * the base reference is returned unchanged.
   */
  @Override
  public String reference() {
    final String reference = super.reference();
    return (configuration() != null) ? configuration().overriders()
                                                .referenceOf(this, reference)
                                     : reference;
  }

  /**
   * The coefficient flag only affects the base price; the overriders then see that Optional, which
   * may be absent, and may replace it.
   */
  @Override
  public Optional<BigDecimal> rawPrice(final boolean useCoefficient) {
    final Optional<BigDecimal> rawPrice = super.rawPrice(useCoefficient);
    return (configuration() != null) ? configuration().overriders()
                                                .priceOf(this, rawPrice)
                                     : rawPrice;
  }

  /**
   * Same pattern as the price: the base ecotax goes through the overriders only while the
   * accessory is linked.
   */
  @Override
  public Optional<BigDecimal> rawEcotax() {
    final Optional<BigDecimal> rawEcotax = super.rawEcotax();
    return (configuration() != null) ? configuration().overriders()
                                                .ecotaxOf(this, rawEcotax)
                                     : rawEcotax;
  }

  @Override
  public ModelType partType() {
    return ModelType.accessory;
  }

  public ShadeOpacityStyle shadeOpacityStyle() {
    return this.shadeOpacityStyle;
  }

  public ShadeRotationStyle shadeRotationStyle() {
    return this.shadeRotationStyle;
  }

  public boolean hasIncrementalAnchorId() {
    return this.hasIncrementalAnchorId;
  }

  public BigDecimal x() {
    return this.x;
  }

  public BigDecimal y() {
    return this.y;
  }

  public BigDecimal z() {
    return this.z;
  }

  /**
   * True when at least one shade zone is overridable with no criteria given.
   */
  public boolean hasShades() {
    return !overridableTargets(ModifiableType.SHADES).isEmpty();
  }

  /**
   * Absent only when the stored surface is null; initAsEmpty sets zero, which gives a present zero
   * value.
   */
  public Optional<BigDecimal> surface() {
    return Optional.fromNullable(this.surface);
  }

  public final boolean isEcolixFurniture() {
    return this.isEcolixFurniture;
  }

  public final VolumeCheckerData volumeCheckerData() {
    return this.volumeCheckerData;
  }

  public final Placement transformations() {
    return this.transformations;
  }

  /**
   * Copies the values into the existing placement instead of swapping the reference.
   */
  public final void setTransformations(final Placement newTransformations) {
    this.transformations.set(newTransformations);
  }

  @Override
  protected Pair<String, Long> getFileableInfoInternal() {
    return new Pair<>("accessory", id());
  }

  /**
   * Returns the live values view of the zones map.
   */
  @Override
  public Collection<Zone> zones() {
    return allTargets(ModifiableType.SHADES);
  }

  /**
   * Indexes zones by id, then removes every zone that a shade on this accessory's relationship
   * points at. Example: zones 10, 11 and 12 with one shade targeting 11 gives zones 10 and 12; a
   * shade targeting an unknown id removes nothing.
   */
  public final Collection<Zone> emptyZones(final Configuration configuration) {
    final Map<Long, Zone> dictionary = Maps.newHashMap();
    for (final Zone zone : zones()) {
      dictionary.put(zone.id(), zone);
    }
    for (final Shade shade : configuration.shadesOnParent(relationship().id())) {
      dictionary.remove(shade.relationship().compatibility().targetId);
    }
    return dictionary.values();
  }

  /**
   * Absent while unlinked; for accessories it is the furniture's assembly id, for shades the
   * dressing id, and for any other type it is absent.
   */
  @Override
  public Optional<Long> containerId(final ModifiableType modifiableType) {
    if (configuration() == null) {
      return Optional.absent();
    }
    switch (modifiableType) {
      case ACCESSORIES:
        return configuration().furniture().assemblyId();
      case SHADES:
        return configuration().furniture().getDressingId();
      default:
        return Optional.absent();
    }
  }

  @Override
  public long level() {
    return relationship().location().level;
  }

  @Override
  public long idAsParent() {
    return relationship().id();
  }

  /**
   * Hands back the live maps; any other type gets an empty map that cannot be modified.
   */
  @Override
  public Map<Long, ? super BaseTarget> targets(final ModifiableType modifiableType) {
    switch (modifiableType) {
      case ACCESSORIES:
        return locations;
      case SHADES:
        return zones;
      default:
        return Collections.emptyMap();
    }
  }

  /**
   * The cast is unchecked, so callers must ask for the element type that matches the map:
   * locations for ACCESSORIES, zones for SHADES.
   */
  @Override
  public <T extends BaseTarget> Collection<T> allTargets(final ModifiableType modifiableType) {
    switch (modifiableType) {
      case ACCESSORIES:
        return (Collection<T>) locations.values();
      case SHADES:
        return (Collection<T>) zones.values();
      default:
        return Collections.emptyList();
    }
  }

  /**
   * Delegates the criteria matching to BaseTarget on the map chosen by type.
   */
  @Override
  public <T extends BaseTarget> Collection<T> filteredTargets(
      final ModifiableType modifiableType, final String... criteria) {
    switch (modifiableType) {
      case ACCESSORIES:
        return (Collection<T>) BaseTarget.targets(locations, criteria);
      case SHADES:
        return (Collection<T>) BaseTarget.targets(zones, criteria);
      default:
        return Collections.emptyList();
    }
  }

  @Override
  public <T extends BaseTarget> Collection<T> overridableTargets(
      final ModifiableType modifiableType, final String... criteria) {
    switch (modifiableType) {
      case ACCESSORIES:
        return (Collection<T>) BaseTarget.overridableTargets(locations, criteria);
      case SHADES:
        return (Collection<T>) BaseTarget.overridableTargets(zones, criteria);
      default:
        return Collections.emptyList();
    }
  }

  @Override
  public Optional<AssemblyLocation> parentLocation() {
    return parentTarget();
  }

  /**
   * Returns the live list, so callers add male locations through it.
   */
  public final List<AssemblyMaleLocation> getMaleLocations() {
    return this.maleLocations;
  }

  /**
   * Each male location returns a candidate list and a score. A higher score replaces the result,
   * an equal one is appended, and a lower or empty one is skipped. Example: scores 0.6 then 1.0
   * keep only the second list at 1.0; scores 0.6 then 0.6 join both lists.
   */
  public final List<AssemblyLocation> bestCompatibleLocations(
      final Collection<AssemblyLocation> allLocations,
      final Optional<AssemblyLocation> parentLocation,
      final boolean takeZeroScore) {
    List<AssemblyLocation> result = Lists.newArrayList();
    double maxScore = 0d;
    for (final AssemblyMaleLocation male : this.maleLocations) {
      final Pair<List<AssemblyLocation>, Double> tmp =
          male.bestCompatibleLocations(allLocations, parentLocation);
      // Once something is kept, lower scores are ignored; an empty candidate list is never kept,
      // whatever its score.
      if (tmp.first.isEmpty() || (!result.isEmpty() && tmp.second < maxScore)) {
        continue;
      }
      if (Double.compare(tmp.second, maxScore) == 0) { // on ajoute
        result.addAll(tmp.first);
      } else { // is a superscore
        // The list returned by the male location becomes the result itself, so later equal scores
        // append to it.
        result = tmp.first;
        maxScore = tmp.second;
      }
    }
    // Without takeZeroScore, anything short of an exact 1.0 is dropped, e.g. a best score of 0.6
    // gives an empty list.
    if (!takeZeroScore && Double.compare(maxScore, 1.0) != 0) {
      result.clear();
    }
    return result;
  }

  /**
   * Concatenates each male location's matches without removing duplicates, so a location that two
   * male locations accept appears twice.
   */
  public final List<AssemblyLocation> allCompatibleLocations(
      final Collection<AssemblyLocation> allLocations) {
    final List<AssemblyLocation> result = Lists.newArrayListWithCapacity(2);
    for (final AssemblyMaleLocation male : this.maleLocations) {
      result.addAll(male.allCompatibleLocations(allLocations));
    }
    return result;
  }

  /**
   * Visibility in the recap follows a global configuration flag, not this accessory.
   */
  @Override
  public boolean isUserVisible() {
    return ModelConfiguration.displayAccessoriesInRecap;
  }

  @Override
  protected ModifiableType modifiableType() {
    return ModifiableType.ACCESSORIES;
  }

  @Override
  protected SortingOrder sortingOrder(final ItemSorting sorting) {
    return sorting.accessories;
  }

  /**
   * Compatibility is the same flag as isEcolixFurniture.
   */
  @Override
  public boolean isCompatible() {
    return this.isEcolixFurniture;
  }

  @Override
  public Map<Long, EcolixOption> ecolixOptions() {
    return this.ecolixOptions;
  }

  /**
   * Mutable holder read by the constructor; the checker part is created eagerly so copy can merge
   * into it straight away.
   */
  public static class AccessoryTempData extends BasePart.PartTempData {
    public final VolumeCheckerData.VolumeCheckerDataTempData volumeCheckerTempData =
        new VolumeCheckerData.VolumeCheckerDataTempData();
    public boolean isEcolixFurniture;
    public BigDecimal surface;
    public ShadeOpacityStyle shadeOpacityStyle;
    public ShadeRotationStyle shadeRotationStyle;
    public boolean hasIncrementalAnchorId;
    public BigDecimal x;
    public BigDecimal y;
    public BigDecimal z;

    /**
     * Sets the flags to false, surface to zero and both shade styles to DEACTIVATED after the base
     * defaults.
     */
    @Override
    public final void initAsEmpty() {
      super.initAsEmpty();
      this.isEcolixFurniture = false;
      this.surface = BigDecimal.ZERO;
      this.shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
      this.shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
      this.hasIncrementalAnchorId = false;
    }
  }

  /**
   * Orders accessories by the level of their relationship's location, with nulls handled by
   * compareNullable.
   */
  public static class Comparator implements java.util.Comparator<Accessory> {
    @Override
    public int compare(final Accessory thisAcc, final Accessory other) {
      return CommonUtils.compareNullable(thisAcc.relationship().location().level,
                                         other.relationship().location().level);
    }
  }

  /**
   * Reports no runtime difference, so this override never decides an order by itself.
   */
  @Override
  protected int compareRuntimeInfo(final BasePart o) {
    return 0;
  }
}
