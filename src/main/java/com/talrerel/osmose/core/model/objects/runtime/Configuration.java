/*
 * Holds one furniture configuration at runtime: the furniture, its structure, the accessories and
 * shades placed on them, per-instance states, the two theme managers and the price manager.
 * Accessories and shades each live in parallel maps (by relationship PartInstance, by instance id,
 * by parent instance id), and addAccessory/removeAccessory and addShade/removeShade keep these in
 * step, link each part to this configuration and track it in the optionables set. Callers replace
 * parts through storeDisplayedAccessory and storeDisplayedShade, which evict whatever sits at the
 * same place and return the evicted parts. Removing an accessory cascades to its shades and child
 * accessories. Locations can be converted between a PartInstance and a pipe-separated path string
 * in both directions.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import static com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig.MULTIPLE_ACCESSORIES;
import static com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType.ACCESSORIES;
import static com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType.SHADES;
import static com.talrerel.osmose.core.util.CommonUtils.combineHash;
import static com.talrerel.osmose.core.util.CommonUtils.objectsEqual;
import static java.util.Collections.emptyList;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.data.Placement;
import com.talrerel.osmose.core.model.data.Rgba;
import com.talrerel.osmose.core.model.data.Vector32;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Modifiable.ModifiableType;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartCompatibility;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartLocation;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance.PartTarget;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.model.objects.runtime.price.EcolixOptionnableManager;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The {@link Furniture} and its {@link FurniturePart}s. */
@SuppressWarnings("rawtypes")
public class Configuration implements Serializable, Comparable<Configuration> {
  /**
   * -1 marks a configuration without id; the default constructor and clearConfig leave or reset it
   * to this value.
   */
  private long id = -1;
  /**
   * -1 until set; clearConfig resets it.
   */
  private long instanceId = -1;
  /**
   * Never reassigned: setTransformations hands the new placement to this object's set method, so a
   * reference obtained from transformations() keeps pointing at the live placement.
   */
  private final Placement furnitureTransformations =
      new Placement(new Vector32(), new Rgba());
  /** Creation date of the configuration (can be null). */
  private Date creation_date = new Date();

  /**
   * Linked back to this configuration by setFurniture and unlinked when replaced or cleared; null
   * means no furniture, which hasFurniture and reference() handle but isConfigurable and
   * rawLocationToPartInstance do not.
   */
  private Furniture furniture;

  /**
   * Linked and unlinked like the furniture, but never added to currentOptionables.
   */
  private Structure structure;

  /**
   * Absent until set; parametricInformation() calls get(), so callers check
   * hasParametricInformation first.
   */
  private Optional<ParametricInformation> parametricInformation =
      Optional.absent();

  /**
   * At most one accessory per PartInstance; a second put with the same relationship replaces the
   * map entry.
   */
  private final Map<PartInstance, Accessory> accessories =
      new ConcurrentHashMap<>();

  /**
   * Same accessories indexed by relationship id, used by accessoryForInstanceId and the cascading
   * removal.
   */
  private final Map<Long, Accessory> accessoriesByInstanceId =
      new ConcurrentHashMap<>();
  /**
   * Accessories grouped by location parentId, where -1 stands for the structure and any other
   * value is the relationship id of the holding accessory; empty lists are removed rather than
   * kept.
   */
  private final Map<Long, List<Accessory>> accessoriesByParentInstanceId =
      new ConcurrentHashMap<>();
  /**
   * Shades keyed by relationship; storeDisplayedShade relies on this key to find the shade being
   * replaced.
   */
  private final Map<PartInstance, Shade> shades = new ConcurrentHashMap<>();
  /**
   * Shade lists per parentId, kept free of empty lists like the accessory index.
   */
  private final Map<Long, List<Shade>> shadesByParentInstanceId =
      new ConcurrentHashMap<>();
  /**
   * Filled lazily by instanceState(long); isSimilarTo and hashCode only read the entries whose
   * keys are shade parent ids.
   */
  private final Map<Long, InstanceState> instanceStates =
      new ConcurrentHashMap<>();
  /**
   * Both theme managers receive this configuration at construction and are copied by copyIn, not
   * replaced.
   */
  private final ThemeInstance themeInstance = new ThemeInstance(this);
  private final AssemblyThemeInstance assemblyThemeInstance =
      new AssemblyThemeInstance(this);

  /**
   * Notified through configurables() on every shade add and remove, and by clearShades.
   */
  private final ConfigurationPrices priceManager =
      new ConfigurationPrices(this);

  private final EcolixOptionnableManager ecolixOptionnableManager =
      new EcolixOptionnableManager();

  /**
   * Holds the current furniture plus every stored accessory and shade; returned directly by
   * currentOptionables().
   */
  private final Set<Optionable> currentOptionables = Sets.newHashSet();

  /**
   * Create an empty {@link Configuration} without id.
   */
  public Configuration() {}

  /**
   * Create a {@link Configuration} with given {@link #id} and
   * {@link #creation_date}.
   *
   * @param id {@link #id}.
   * @param creation_date {@link #creation_date}.
   */
  public Configuration(final long id, final Date creation_date) {
    this.id = id;
    this.creation_date = creation_date;
  }

  // ----------------------------------------------------------------------------
  // --- Configuration management

  /** Clear everything. */
  public void clearAll() {
    // Unlink before dropping the reference so the old furniture no longer points at this
    // configuration.
    if (furniture != null) {
      furniture.linkTo(null);
    }
    furniture = null;
    if (structure != null) {
      structure.linkTo(null);
    }
    structure = null;
    parametricInformation = Optional.absent();

    themeInstance.reset(true);
    assemblyThemeInstance.reset(true);
    ecolixOptionnableManager.clear();
    // Clearing the whole set also drops the furniture entry that setFurniture added.
    currentOptionables.clear();

    // clearConfig then resets ids, parts and instance states; unlike clearAll it keeps furniture,
    // structure, themes and overriders.
    clearConfig();
  }

  /** Clear only the furniture configuration */
  public void clearConfig() {
    id = -1;
    instanceId = -1;
    clearAccessories();
    clearShades();
    instanceStates.clear();
  }

  // ----------------------------------------------------------------------------
  // --- Booleans

  public boolean isRoom() {
    // A missing structure counts as neither room nor parametric.
    return structure == null ? false : structure.isRoom();
  }

  public boolean isParametric() {
    return structure == null ? false : structure.isParametric();
  }

  /**
   * Return <code>true</code> if <code>furniture</code> is not <code>null</code>.
   *
   * @return <code>true</code> if <code>furniture</code> is not <code>null</code>.
   */
  public boolean hasFurniture() {
    return furniture != null;
  }

  /**
   * Return <code>true</code> if <code>parametric_information</code> is
   * present.
   *
   * @return <code>true</code> if <code>parametric_information</code> is
   * present.
   */
  public boolean hasParametricInformation() {
    return parametricInformation.isPresent();
  }

  /**
   * Check if {@link Furniture} should be displayed. Must be {@link #hasFurniture
   * ()} && {@link Furniture#isDisplayable()}.
   *
   * @return true if {@link Furniture} can be displayed.
   */
  public boolean canBeDisplayed() {
    // Short-circuit keeps furniture.isDisplayable() from running on null.
    return hasFurniture() && furniture.isDisplayable();
  }

  public final boolean isConfigurable() {
    // Multiple-accessory furniture is configurable without checking any target.
    if (furniture.accessoryConfig().equals(MULTIPLE_ACCESSORIES)) {
      return true;
    }
    final boolean accessoriesConfigurable =
        furniture.accessoryConfig().isConfigurable;
    final boolean shadesConfigurable = furniture.shadeConfig().isConfigurable;
    // The structure is checked first, then each accessory; the first part with an overridable
    // target of a configurable kind returns true. Example: accessories not configurable, shades
    // configurable, POIC button required, structure has overridable shade targets but no anchor:
    // the structure check falls through and the accessory loop decides.
    if (structure != null) {
      if (accessoriesConfigurable
          && !structure.overridableTargets(ACCESSORIES).isEmpty()) {
        return true;
      } else if (shadesConfigurable
          && !structure.overridableTargets(SHADES).isEmpty()) {
        /**
         * Without the POIC button requirement, any overridable shade target
         * is enough; otherwise an anchor is needed.
         */
        if (!ModelConfiguration.configurationNeedsPOICButton) {
          return true;
        } else if (hasAnchor(structure)) {
          /** This is just an optimization to avoid the loop below. */
          return true;
        }
      }
    }

    // Same test as for the structure, applied to each placed accessory.
    for (final Accessory accessory : accessories.values()) {
      if (accessoriesConfigurable
          && !accessory.overridableTargets(ACCESSORIES).isEmpty()) {
        return true;
      } else if (shadesConfigurable
          && !accessory.overridableTargets(SHADES).isEmpty()) {
        if (!ModelConfiguration.configurationNeedsPOICButton) {
          return true;
        } else if (hasAnchor(accessory)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when any typed data's document has file type "anchor"; an entity without typed data gives
   * false.
   */
  private boolean hasAnchor(final TypedDataable typedDataable) {
    for (final TypedData data : typedDataable.getTypedDatas()) {
      if (data.document().fileType().equals("anchor")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copy all fields of this {@link Configuration} in the {@link Configuration}
   * <code>another</code>.
   *
   * @param another The {@link Configuration} in which to put the content of this
   *        {@link Configuration}.
   */
  public void copyIn(final Configuration another) {
    // Clearing first unlinks the target's old furniture and structure and empties its maps before
    // anything is copied in.
    another.clearAll();
    another.setInstanceId(this.instanceId);
    another.setId(this.id);
    another.creation_date = this.creation_date;
    another.setTransformations(this.furnitureTransformations);
    // Furniture, structure, accessories and shades are duplicated via copy();
    // parametricInformation is the same Optional object in both configurations.
    another.setFurniture(this.furniture == null ? null : this.furniture.copy());
    another.setStructure(this.structure != null ? this.structure.copy() : null);
    another.parametricInformation = this.parametricInformation;
    another.clearAccessories();
    for (final Map.Entry<PartInstance, Accessory> entry : this.accessories
        .entrySet()) {
      // addAccessory on the target rebuilds all three accessory indexes and links each copy to the
      // target.
      another.addAccessory(entry.getValue().copy());
    }
    another.clearShades();
    if (!this.shades.isEmpty()) {
      for (final Map.Entry<PartInstance, Shade> entry : this.shades
          .entrySet()) {
        another.addShade(entry.getValue().copy());
      }
    }
    // Each theme manager copies itself into the target's manager, which is told its new owning
    // configuration.
    this.themeInstance.copyIn(another.themeInstance, another);
    this.assemblyThemeInstance.copyIn(another.assemblyThemeInstance, another);
    // putAll copies map entries, so both configurations refer to the same InstanceState objects.
    another.instanceStates.putAll(this.instanceStates);
  }

  /**
   * Return the exact copy of this {@link Configuration}.
   *
   * @return the exact copy of this {@link Configuration}.
   */
  public final Configuration copy() {
    final Configuration copy = new Configuration();
    this.copyIn(copy);
    return copy;
  }

  public final long instanceId() {
    return this.instanceId;
  }

  public final void setInstanceId(final long instanceId) {
    this.instanceId = instanceId;
  }

  public Structure structure() {
    return this.structure;
  }

  /**
   * Unlinks the previous structure before linking the new one; null just unlinks.
   */
  public void setStructure(final Structure structure) {
    if (this.structure != null) {
      this.structure.linkTo(null);
    }
    this.structure = structure;
    if (structure != null) {
      structure.linkTo(this);
    }
  }

  public Furniture furniture() {
    return this.furniture;
  }

  /**
   * Besides linking, swaps the furniture in currentOptionables so the set never holds a furniture
   * no longer in use.
   */
  public void setFurniture(final Furniture furniture) {
    if (this.furniture != null) {
      this.furniture.linkTo(null);
      currentOptionables.remove(this.furniture);
    }
    this.furniture = furniture;
    if (this.furniture != null) {
      this.furniture.linkTo(this);
      currentOptionables.add(this.furniture);
    }
  }

  public ParametricInformation parametricInformation() {
    // Guava's get() throws on an absent Optional.
    return this.parametricInformation.get();
  }

  public void setParametricInformation(
      final Optional<ParametricInformation> parametricInformation) {
    this.parametricInformation = parametricInformation;
  }

  public boolean displayPrice() {
    return displayPrice(false);
  }

  /**
   * With furnitureOnly the furniture's own flag decides; otherwise the price manager's total must
   * be strictly positive, so a total of 0 hides the price.
   */
  public boolean displayPrice(final boolean furnitureOnly) {
    if (furnitureOnly) {
      return hasFurniture() && furniture().displayPrice();
    } else {
      return prices().total().compareTo(BigDecimal.ZERO) > 0;
    }
  }

  /** @return true if a theme price replaces the prices of the items of the given type. */
  public boolean ignoreItemsPrices(final Optional<ModelType> type) {
    // An accessory type checks the assembly theme and a shade type the theme; an absent type, any
    // other type, or a theme without price falls through to the overriders check.
    if (type.isPresent()) {
      switch (type.get()) {
        case accessory:
          if (assemblyThemeInstance.hasThemeWithPrice()) {
            return true;
          }
          break;
        case shade:
          if (themeInstance.hasThemeWithPrice()) {
            return true;
          }
          break;
      }
    }
    // Also true when the current theme has a linked price in the overriders manager, whatever the
    // type.
    return themeInstance.theme().isPresent() && ecolixOptionnableManager
        .linkedPrice((Theme) themeInstance.theme().get()).isPresent();
  }

  public final String reference() {
    if (hasFurniture()) {
      return furniture.reference();
    }
    // Empty reference when there is no furniture.
    return "";
  }

  // ----------------------------------------------------------------------------
  // --- Managers

  public final ThemeInstance themeInstance() {
    return this.themeInstance;
  }

  public final AssemblyThemeInstance assemblyThemeInstance() {
    return this.assemblyThemeInstance;
  }

  public final ConfigurationPrices prices() {
    return this.priceManager;
  }

  public final EcolixOptionnableManager overriders() {
    return this.ecolixOptionnableManager;
  }

  public final Set<Optionable> currentOptionables() {
    return this.currentOptionables;
  }

  /** Returns the state of the given instance, creating it when missing. */
  public final InstanceState instanceState(final long instanceId) {
    // A missing state is created and stored, so later calls with the same id return the same
    // object.
    InstanceState instanceState;
    if ((instanceState = this.instanceStates.get(instanceId)) == null) {
      instanceState = new InstanceState();
      this.instanceStates.put(instanceId, instanceState);
    }
    return instanceState;
  }

  // ----------------------------------------------------------------------------
  // --- Getters

  /**
   * Get {@link #id}.
   *
   * @return {@link #id}.
   */
  public long getId() {
    return this.id;
  }

  /**
   * Set {@link #id}.
   *
   * @param id {@link #id}.
   */
  public void setId(final long id) {
    this.id = id;
  }

  /**
   * @return {@link #creation_date}.
   */
  public Date getCreationDate() {
    return this.creation_date;
  }

  /**
   * @param creation_date {@link #creation_date}.
   */
  public void setCreationDate(final Date creation_date) {
    this.creation_date = creation_date;
  }

  public Placement transformations() {
    // Returns the live field, not a copy.
    return furnitureTransformations;
  }

  public void setTransformations(final Placement placement) {
    this.furnitureTransformations.set(placement);
  }

  // ----------------------------------------------------------------------------
  // --- Methods

  /**
   * Is this {@link FurniturePart} placed in this {@link Configuration} ?
   *
   * @param part {@link FurniturePart} to test.
   * @return Is this {@link FurniturePart} placed in this
   *         {@link Configuration} ?
   */
  public final boolean contains(final FurniturePart part) {
    // Looks up by the part's relationship, then requires equality, so an equal part stored under
    // another PartInstance, or a different part at the same one, gives false; types other than
    // accessory and shade give false.
    switch (part.partType()) {
      case accessory:
        final Accessory accessory =
            this.accessories.get(part.relationship());
        return accessory != null && accessory.equals(part);
      case shade:
        final Shade shade = this.shades.get(part.relationship());
        return shade != null && shade.equals(part);
      default:
        return false;
    }
  }

  public Map<PartInstance, Accessory> accessories() {
    return accessories;
  }

  public Optional<Accessory> accessoryForInstanceId(final long instanceId) {
    return Optional.fromNullable(accessoriesByInstanceId.get(instanceId));
  }

  /**
   * @param parentInstanceId The parent instance (Accessory or Structure).
   * @param targets The targets list.
   * @returns All Accessories currently on given targets of given parent.
   */
  public List<Accessory> accessoriesOnLocation(
      final long parentInstanceId,
      final List<PartTarget> targets) {
    // Keeps the accessories on the parent whose first anchor target is in targets; an unknown
    // parent gives a new empty list.
    final Collection<Accessory> parentAccessories =
        accessoriesByParentInstanceId.get(parentInstanceId);
    List<Accessory> accessories = Lists.newArrayList();
    if (parentAccessories == null) {
      return accessories;
    }
    for (final Accessory a : parentAccessories) {
      if (targets
          .contains(a.relationship().location().firstTargetAsAnchor())) {
        accessories.add(a);
      }
    }
    return accessories;
  }

  /** @returns All Accessories currently on parent id. */
  public List<Accessory> accessoriesOnParent(final long parentInstanceId) {
    final List<Accessory> parentAccessories =
        accessoriesByParentInstanceId.get(parentInstanceId);
    // The empty case is the immutable Collections.emptyList; otherwise the internal index list is
    // returned, so changing it changes the index.
    return parentAccessories == null ? emptyList() : parentAccessories;
  }

  /**
   * Stores accessory replacing others related to same location/target.
   *
   * @param newAccessory
   * @return A list of swiped parts.
   */
  public List<FurniturePart> storeDisplayedAccessory(
      final Accessory newAccessory) {
    // Example: a new accessory on parent 5 with targets [T]; any accessory on parent 5 anchored at
    // T is removed with its whole subtree, and parts lists them shades first, then children, then
    // the accessory itself.
    final ArrayList<FurniturePart> parts = Lists.newArrayList();
    // Find Accessories replaced by the new one.
    final List<Accessory> trash = accessoriesOnLocation(
        newAccessory.relationship().location().parentId,
        newAccessory.relationship().location().targets);
    // Remove Accessories (and their children Shades and Accessories).
    for (final Accessory accessory : trash) {
      // Cleaning by relationship id takes the parent's index list apart, which is why trash is a
      // separate list built beforehand.
      this.cleanAnchorConfiguration(accessory.relationship().id(), parts);
    }
    // Add given Accessory.
    this.addAccessory(newAccessory);
    // The new accessory is not in the returned list; only the removed parts are.
    return parts;
  }

  public Map<PartInstance, Shade> shades() {
    return this.shades;
  }

  public Map<Long, List<Shade>> shadesByParentId() {
    return this.shadesByParentInstanceId;
  }

  public List<Shade> shadesOnParent(final long parentInstanceId) {
    final List<Shade> parentShades =
        this.shadesByParentInstanceId.get(parentInstanceId);
    return parentShades == null ? emptyList() : parentShades;
  }

  /** @returns The single Shade on given parent and zone. */
  public final Optional<Shade> shadeOnParentAndZone(final long parentId,
      final long zoneId) {
    for (final Shade shade : shadesOnParent(parentId)) {
      // Returns the first shade whose compatibility targetId equals zoneId.
      if (shade.relationship().compatibility().targetId == zoneId) {
        return Optional.of(shade);
      }
    }
    return Optional.absent();
  }

  /**
   * Stores shade replacing others related to same location/target.
   *
   * @param shade
   * @return A list of swiped parts.
   */
  public List<FurniturePart> storeDisplayedShade(final Shade shade) {
    final List<FurniturePart> parts = Lists.newArrayList();
    // Removing the old shade first matters: a bare put would overwrite the map entry but leave the
    // old shade in its parent list, in the price manager and in currentOptionables.
    final Shade replacedShade = this.shades.get(shade.relationship());
    if (replacedShade != null) {
      this.removeShade(replacedShade);
      parts.add(replacedShade);
    }
    this.addShade(shade);
    return parts;
  }

  public void cleanAnchorConfiguration(final long accessoryInstanceId) {
    // Public entry point that discards the list of removed parts.
    this.cleanAnchorConfiguration(accessoryInstanceId, Lists.newArrayList());
  }

  private void cleanAnchorConfiguration(final long accessoryInstanceId,
      final List<FurniturePart> orphans) {
    // An unknown instance id is ignored.
    final Accessory accessory =
        this.accessoriesByInstanceId.get(accessoryInstanceId);
    if (accessory == null) {
      return;
    }

    // Remove all of Accessory Shades first.

    final List<Shade> shadesToRemove = Lists.newArrayList();
    // Shades are collected first and removed afterwards, matching each by location parentId
    // against the accessory's relationship id.
    for (final Map.Entry<PartInstance, Shade> entry : shades.entrySet()) {
      if (entry.getKey().location().parentId == accessory
          .relationship()
          .id()) {
        shadesToRemove.add(entry.getValue());
      }
    }
    for (final Shade shadeToRemove : shadesToRemove) {
      this.removeShade(shadeToRemove);
      orphans.add(shadeToRemove);
    }

    // Remove all child Accessories (and their Shades) first.

    final List<Accessory> possessed =
        this.accessoriesByParentInstanceId.get(accessoryInstanceId);
    if (possessed != null) {
      // Iterates a copy because each recursive removeAccessory removes from this same list and may
      // drop it from the index.
      for (final Accessory touch : Lists.newArrayList(possessed)) {
        this.cleanAnchorConfiguration(touch.relationship().id(), orphans);
      }
    }

    // Remove this Accessory.
    removeAccessory(accessory);
    // The accessory is added last, so orphans runs in post-order: shades, then descendants, then
    // the accessory itself.
    orphans.add(accessory);
  }

  /**
   * Is this base {@link Accessory} or {@link Shade} part of the current
   * configuration.
   *
   * @param part {@link FurniturePart} to test.
   * @return Is this base {@link Accessory} or {@link Shade} part .
   */
  public boolean isBasePartInConfiguration(final FurniturePart part) {
    final long id;

    // Matches on id() rather than on the relationship, so any placed instance with the same id
    // counts.
    switch (part.partType()) {
      case accessory:
        id = part.id();
        for (final Accessory accessory : this.accessories.values()) {
          if (accessory.id() == id) {
            return true;
          }
        }
        break;

      case shade:
        id = part.id();
        for (final Shade shade : this.shades.values()) {
          if (shade.id() == id) {
            return true;
          }
        }
        break;

      default:
        return false;
    }
    return false;
  }

  /**
   * Add an {@link Accessory} to this {@link Configuration}.
   *
   * @param part The {@link Accessory} to add to this {@link Configuration}.
   */
  private void addAccessory(final Accessory part) {
    // Linked before indexing; the parent list starts with capacity 3 and is created on first use.
    part.linkTo(this);
    // ---
    this.accessories.put(part.relationship(), part);
    this.accessoriesByInstanceId.put(part.relationship().id(), part);
    List<Accessory> list = this.accessoriesByParentInstanceId
        .get(part.relationship().location().parentId);
    if (list == null) {
      list = Lists.newArrayListWithCapacity(3);
      this.accessoriesByParentInstanceId
          .put(part.relationship().location().parentId, list);
    }
    list.add(part);
    // ---
    this.currentOptionables.add(part);
  }

  private void removeAccessory(final Accessory part) {
    this.accessories.remove(part.relationship());
    this.accessoriesByInstanceId.remove(part.relationship().id());
    final List<Accessory> list =
        this.accessoriesByParentInstanceId.get(part.relationship()
            .location().parentId);
    if (list != null) {
      // An emptied list is dropped so the parent index never holds empty lists and
      // accessoriesOnParent falls back to emptyList.
      list.remove(part);
      if (list.isEmpty()) {
        this.accessoriesByParentInstanceId
            .remove(part.relationship().location().parentId);
      }
    }
    // ---
    this.currentOptionables.remove(part);
    // Unlinked last, after every index and the optionables set have released it.
    part.linkTo(null);
  }

  private void clearAccessories() {
    // Removes each accessory from currentOptionables, then empties all three maps; there is no
    // price notification for accessories.
    for (final Accessory accessory : this.accessories.values()) {
      this.currentOptionables.remove(accessory);
    }
    this.accessories.clear();
    this.accessoriesByInstanceId.clear();
    this.accessoriesByParentInstanceId.clear();
  }

  /**
   * Add a {@link Shade} to this {@link Configuration}.
   *
   * @param part The {@link Shade} to add to this {@link Configuration}.
   */
  private void addShade(final Shade part) {
    // Same indexing as addAccessory, plus a price notification so the price manager tracks the new
    // shade.
    part.linkTo(this);
    // ---
    this.shades.put(part.relationship(), part);
    List<Shade> list = this.shadesByParentInstanceId
        .get(part.relationship().location().parentId);
    if (list == null) {
      list = Lists.newArrayListWithCapacity(3);
      this.shadesByParentInstanceId
          .put(part.relationship().location().parentId, list);
    }
    list.add(part);
    // ---
    this.priceManager.configurables().notifyItemAdded(part);
    // ---
    this.currentOptionables.add(part);
  }

  public final void removeShade(final Shade part) {
    // Mirrors addShade in reverse: maps, empty-list cleanup, price notification, optionables, then
    // unlinking.
    this.shades.remove(part.relationship());
    final List<Shade> list = this.shadesByParentInstanceId
        .get(part.relationship().location().parentId);
    if (list != null) {
      list.remove(part);
      if (list.isEmpty()) {
        this.shadesByParentInstanceId
            .remove(part.relationship().location().parentId);
      }
    }
    // ---
    this.priceManager.configurables().notifyItemRemoved(part);
    // ---
    this.currentOptionables.remove(part);
    part.linkTo(null);
  }

  private void clearShades() {
    // With no shades there is nothing to notify and the maps are already empty.
    if (this.shades.isEmpty()) {
      return;
    }
    for (final Shade shade : this.shades.values()) {
      // The price manager is told about each removal before the maps are cleared.
      this.priceManager.configurables().notifyItemRemoved(shade);
      this.currentOptionables.remove(shade);
    }
    this.shades.clear();
    this.shadesByParentInstanceId.clear();
  }

  /**
   * Lists all shade zones of the structure (parent id -1) and of the
   * accessories (parent id of the accessory instance).
   */
  public final List<Pair<Long, Zone>> zonesAndParentIds() {
    // Structure zones are paired with -1 and each accessory's zones with that accessory's
    // relationship id, the same convention as the parent indexes.
    final List<Pair<Long, Zone>> zonesAndParentId = Lists.newArrayList();
    if (this.structure != null) {
      for (final Zone zone : this.structure.<Zone>allTargets(SHADES)) {
        zonesAndParentId.add(new Pair<Long, Zone>(-1L, zone));
      }
    }
    for (final Accessory accessory : this.accessories.values()) {
      final long parentId = accessory.relationship().id();
      for (final Zone zone : accessory.<Zone>allTargets(SHADES)) {
        zonesAndParentId.add(new Pair<Long, Zone>(parentId, zone));
      }
    }
    return zonesAndParentId;
  }

  // ||--------------------------------------------------------------------------------||
  // || Target Management
  // ||
  // ||--------------------------------------------------------------------------------||

  public final PartInstance rawLocationToPartInstance(
      final ModifiableType type, final String location) {
    // Parses "A|B|T": each leading segment names an anchor, resolved level by level from the
    // structure (parent -1) among accessories whose first anchor target has that 3D name; the last
    // segment is the target looked up on the final owner. Example: "A|T" for accessories finds the
    // accessory on the structure anchored at A, say id 7 at level 1, filters targets named T on
    // it, and builds location (2, 7, T).
    if (location == null) {
      throw new IllegalArgumentException("Location is null");
    } else if (location.isEmpty()) {
      throw new IllegalArgumentException("Location is empty");
    }
    String aName;
    Long aId = -1L;
    long lId = 0;
    final String[] raw = location.split("\\|");
    // The compatibility owner is the furniture's assembly id for accessories and its dressing id
    // otherwise, -1 when absent; furniture must be set.
    long owner = (type.equals(ACCESSORIES) ? furniture.assemblyId()
        : furniture.getDressingId()).or(-1L);

    /** Get last target. */
    aName = raw[raw.length - 1];
    /** Potential owner of the target. */
    Modifiable potentialTargetOwner = this.structure;
    // aId starts at -1 so the first segment is searched among accessories on the structure.
    if (raw.length > 1) {
      for (int index = 0; index < raw.length - 1; index++) {
        final String parentName = raw[index];
        Long foundId = null;
        for (final Accessory possessed : this.accessoriesOnParent(aId)) {
          if (possessed.relationship()
              .location()
              .firstTargetAsAnchor()
              .targetFor3D()
              .equals(parentName)) {
            foundId = possessed.relationship().id();
            lId = possessed.relationship().location().level;
            potentialTargetOwner = possessed;
            break;
          }
        }
        // A segment that matches no accessory on the current parent aborts the parse.
        if (foundId == null) {
          throw new IllegalArgumentException("Cannot find target for location '" + parentName + "' at index " + index);
        }
        aId = foundId;
      }
    } else {
      aId = -1L;
    }
    final Collection<? extends BaseTarget> targets =
        potentialTargetOwner.filteredTargets(type, aName);
    // The first matching target's id is used for compatibility, so the target name must resolve on
    // the final owner.
    if (targets.isEmpty()) {
      throw new IllegalArgumentException(
          "Cannot find target " + aName + " for " + potentialTargetOwner.toString());
    }
    // Accessories are placed one level below their parent.
    lId = type.equals(ACCESSORIES) ? lId + 1 : lId;
    // The PartInstance has no id of its own; only location and compatibility are filled.
    final PartInstance instance =
        PartInstance.from(Optional.absent(), new PartLocation(lId, aId,
            PartTarget.fromAsList(false, aName)), new PartCompatibility(
            owner, targets.iterator().next().id()));
    return instance;
  }

  /**
   * Builds the inverse string: internal ids of the anchoring AssemblyLocations from the structure
   * down to the holding accessory, then the target's internal id for accessories or the Zone's
   * first material id otherwise.
   */
  public final String partInstanceToRawLocation(final ModifiableType type,
      final PartInstance partInstance) {
    if (partInstance == null) {
      throw new IllegalArgumentException("Part instance is null");
    }
    final List<String> listOfParents = Lists.newArrayList();

    Modifiable owner = null;
    // A part directly on the structure gets no parent segments.
    if (partInstance.location().parentId == -1l) {
      owner = this.structure;
    } else {
      final Optional<Accessory> anchorHolder =
          accessoryForInstanceId(partInstance.location().parentId);
      if (!anchorHolder.isPresent()) {
        throw new IllegalArgumentException(
            "Cannot find accessory for the given part instance : " + partInstance);
      } else {
        owner = anchorHolder.get();
        // Parent locations are prepended up to the structure.
        Accessory current = anchorHolder.get();
        /** 'true' if the parent is another Accessory. */
        boolean foundParent = true;
        // Walks up from the holding accessory to the structure, prepending each anchor's internal
        // id so the result reads from the root down. Each parent id must resolve to an accessory,
        // or get() on an absent Optional fails.
        while (foundParent) {
          final Modifiable parent;
          if (current.relationship().location().parentId == -1l) {
            parent = structure;
            foundParent = false;
          } else {
            parent = accessoryForInstanceId(
                current.relationship().location().parentId).get();
          }
          // Prepending reverses the upward walk. Example: accessory 9 on accessory 7 on the
          // structure first adds 9's location on 7, then 7's location on the structure before it,
          // giving "L7|L9".
          listOfParents.add(0, ((AssemblyLocation) parent
              .targets(ACCESSORIES)
              .get(current.relationship()
                  .compatibility().targetId))
              .internalId());
          if (foundParent) {
            current = (Accessory) parent;
          }
        }
      }
    }
    /** Get the base target NOT the overriden one. */
    final BaseTarget partInstanceTarget =
        (BaseTarget) owner.targets(type).get(partInstance.compatibility().targetId);
    // The target is looked up on the owner by compatibility targetId; a miss raises an exception.
    if (partInstanceTarget == null) {
      throw new IllegalArgumentException(
          "Cannot find target " + partInstance.compatibility().targetId + " on " + owner);
    }
    final StringBuilder placedLeft = new StringBuilder(150);
    // appendTo returns the same builder; with no parents nothing is written and no leading pipe is
    // added.
    final StringBuilder actual = Joiner.on('|').appendTo(placedLeft, listOfParents);
    if (actual.length() > 0) {
      actual.append('|');
    }
    if (type.equals(ACCESSORIES)) {
      actual.append(((AssemblyLocation) partInstanceTarget).internalId());
    } else {
      // Shades are encoded by the zone's first material id, so a zone needs at least one.
      actual.append(((Zone) partInstanceTarget).materialIds().get(0));
    }
    return actual.toString();
  }

  // ----------------------------------------------------------------------------
  // --- Override Object

  @Override
  public boolean equals(final Object object) {
    // Common tests.
    if (object == null || object.getClass() != Configuration.class) {
      // Exact class comparison: subclass instances never equal a Configuration.
      return false;
    }
    final Configuration another = (Configuration) object;
    // id, creation date and placement are checked here; isSimilarTo covers the content.
    if (!objectsEqual(this.id, another.id)) {
      return false;
    }
    if (!objectsEqual(this.creation_date, another.creation_date)) {
      return false;
    }
    if (!objectsEqual(this.furnitureTransformations,
        another.furnitureTransformations)) {
      return false;
    }
    return this.isSimilarTo(another);
  }

  /**
   * Ignores id, creation date, placement and structure; compares furniture, parametric
   * information, both part maps, the instance states of shade parents and both themes.
   */
  public boolean isSimilarTo(final Configuration another) {
    // Furniture
    if (!objectsEqual(this.furniture, another.furniture)) {
      return false;
    }
    // Parametric information.
    if (!objectsEqual(this.parametricInformation,
        another.parametricInformation)) {
      return false;
    }
    // Optional Shades.
    if (!objectsEqual(this.shades, another.shades)) {
      return false;
    }
    if (!objectsEqual(this.accessories, another.accessories)) {
      return false;
    }
    // Instance states
    for (final PartInstance p : this.shades.keySet()) {
      // Only states keyed by a shade's parent id take part; other instance states never affect
      // equality.
      final long zoneId = p.location().parentId;
      if (!objectsEqual(this.instanceStates.get(zoneId),
          another.instanceStates.get(zoneId))) {
        return false;
      }
    }
    // AssemblyTheme & Theme.
    if (!objectsEqual(this.themeInstance.theme(), another.themeInstance.theme())) {
      return false;
    }
    if (!objectsEqual(this.assemblyThemeInstance.theme(),
        another.assemblyThemeInstance.theme())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal configurations hash alike.
    int result = CommonUtils.combineHash(0, this.id);
    result = combineHash(result, this.creation_date);
    result = combineHash(result, this.furnitureTransformations);
    result = combineHash(result, this.furniture);
    result = combineHash(result, this.parametricInformation);
    result = combineHash(result, this.accessories);
    result = combineHash(result, this.shades);
    // Only the instance states that isSimilarTo compares are hashed, in an order-independent way.
    int statesHash = 0;
    for (final PartInstance p : this.shades.keySet()) {
      statesHash += Objects.hashCode(this.instanceStates.get(p.location().parentId));
    }
    result = combineHash(result, statesHash);
    result = combineHash(result, this.themeInstance.theme());
    result = combineHash(result, this.assemblyThemeInstance.theme());
    return result;
  }

  @Override
  public int compareTo(final Configuration another) {
    // Orders by creation date first and uses id only to break ties.
    final int result =
        CommonUtils.compareNullable(this.creation_date, another.creation_date);
    if (result != 0) {
      return result;
    }
    return CommonUtils.compareNullable(this.id, another.id);
  }

}
