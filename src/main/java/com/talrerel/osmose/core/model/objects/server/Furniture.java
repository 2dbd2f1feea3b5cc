/*
 * Represents a catalog furniture item built from a mutable FurnitureTempData holder, which carries
 * its descriptive text, prices, dimensions and flags. Around these fixed details it keeps mutable
 * state: variants (resolved through a pending id and a default), photos that may be split into a
 * presentation photo and an album, dynamic fields, ecolix options and options through an
 * OptionManager. Once linked to a Configuration through linkTo, it takes its reference, shades,
 * zones, theme and parametric data from that configuration. copy rebuilds a new instance through a
 * fresh FurnitureTempData, then copies the mutable state in an order the variant checks depend on.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.TextUtils;
import com.talrerel.osmose.core.util.UrlUtils;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.CollisionStatus;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.EcolixOptionnable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All server furnitures. A furniture is optionable by options and ecolixOptions. */
public class Furniture extends CategoryChild
    implements EcolixOptionnable, Optionable, PhotoableMultiple
{
    private final String reference;
    private final Optional<String> shortDescription, description, url;
    private final int commentsNumber;
    private final float popularity;
    private final long structureId;
    private final Optional<Long> dressingId;
    private final Optional<Long> defaultThemeId;
    private final Optional<Long> defaultProductRangeId;
    private final Optional<Long> assemblyId;
    /**
     * Not final, because setCollection can replace it after construction, as copy does.
     */
    private Optional<FCollection> collection;
    private final Optional<BigDecimal> price, ecotax, x, y, z, xOverall,
        yOverall, zOverall, leftExcess, frontExcess, upExcess, diameter, volume,
        weight, maxLoad;
    private final Optional<String> symbols;
    private final Optional<String> size, materials, color, providerName, family,
        subfamily;
    private final Optional<Integer> parcelCount;
    private final ParametricConfiguration parametricConfiguration;
    private final VolumeCheckerWorkspace volumeCheckerWorkspace;
    private final CollisionStatus collisionStatus;
    /**
     * Null while the furniture is not linked; every configuration-based method below checks for
     * null and then returns an empty or absent result.
     */
    private Configuration linkedConfig;
    private final boolean originalDisplayPrice, isRoom, isDisplayable;
    /**
     * Absent until setOptionItemId is called.
     */
    private Optional<Long> optionItemId = Optional.absent();
    private final OptionManager option = new OptionManager(this);
    private final List<FurnitureDynamicField> dynamicFields = Lists.newArrayList();
    /**
     * Holds a variant id requested before the variants are loaded; addVariant clears it once a
     * variant with that id arrives.
     */
    private Optional<Long> pendingVariantId = Optional.absent();
    private Optional<FurnitureVariant> currentVariant = Optional.absent();
    private Optional<FurnitureVariant> defaultVariant = Optional.absent();
    private final List<FurnitureVariant> availableVariants = Lists.newArrayList();
    private final Map<Long, EcolixOption> ecolixOptions = Maps.newHashMap();
    private final List<Photo> photos = Lists.newArrayList();
    /**
     * Null until shadeConfig() is first called, then kept; copy passes the cached value on so the
     * copy does not load it again.
     */
    private ShadeConfig shadeConfig;
    /**
     * Null until accessoryConfig() is first called, then kept unless the controller returned null.
     */
    private AccessoryConfig accessoryConfig;

    /**
     * Create a {@link Furniture} from a {@link FurnitureTempData}.
     *
     * @param data Data to create this {@link Furniture} from.
     */
    public Furniture(final FurnitureTempData data) {
        // The data's Optional fields must not be null; FurnitureTempData.initAsEmpty sets each of
        // them to absent first.
        super(ChildType.FURNITURE, data);
        reference = data.reference;
        shortDescription = data.shortDescription;
        description = data.description;
        url = data.url;
        commentsNumber = data.commentsNumber;
        popularity = data.popularity;
        structureId = data.structureId;
        dressingId = data.dressingId;
        defaultThemeId = data.defaultThemeId;
        defaultProductRangeId = data.defaultProductRangeId;
        assemblyId = data.assemblyId;
        // The FCollection built here holds only the collection id from the data, not any other
        // collection detail.
        if (data.collectionId.isPresent()) {
            final FCollection.CollectionTempData c =
                new FCollection.CollectionTempData();
            c.id = data.collectionId.get();
            collection = Optional.of(new FCollection(c));
        } else {
            collection = Optional.absent();
        }
        price = data.price;
        ecotax = data.ecotax;
        symbols = data.symbols;
        x = data.x;
        y = data.y;
        z = data.z;
        xOverall = data.xOverall;
        yOverall = data.yOverall;
        zOverall = data.zOverall;
        leftExcess = data.leftExcess;
        frontExcess = data.frontExcess;
        upExcess = data.upExcess;
        diameter = data.diameter;
        volume = data.volume;
        weight = data.weight;
        maxLoad = data.maxLoad;
        size = data.size;
        materials = data.materials;
        color = data.color;
        providerName = data.providerName;
        family = data.family;
        subfamily = data.subfamily;
        parcelCount = data.parcelCount;
        // The parametric and volume-checker objects are built from the data's nested temp holders,
        // which copy refills with mergeWith.
        parametricConfiguration =
            new ParametricConfiguration(data.parametricTempData, data.catalog);
        volumeCheckerWorkspace =
            new VolumeCheckerWorkspace(data.volumeCheckerTempData);
        collisionStatus = data.collisionStatus;
        originalDisplayPrice = data.displayPrice;
        isRoom = data.isRoom;
        isDisplayable = data.isDisplayable;
    }

    /**
     * Returns a new Furniture with its own lists and map holding the same element objects; the
     * copy is not linked to any Configuration, so its configuration() is null.
     */
    public final Furniture copy() {
        final FurnitureTempData data = new FurnitureTempData();
        prepareForCopy(data);
        data.reference = reference;
        data.shortDescription = shortDescription;
        data.description = description;
        data.url = url;
        data.commentsNumber = commentsNumber;
        data.popularity = popularity;
        data.structureId = structureId;
        data.dressingId = dressingId;
        data.defaultThemeId = defaultThemeId;
        data.defaultProductRangeId = defaultProductRangeId;
        data.assemblyId = assemblyId;
        // Left absent so the constructor builds no id-only FCollection; the existing collection
        // object is set on the copy afterwards.
        data.collectionId = Optional.absent();
        data.price = price;
        data.ecotax = ecotax;
        data.symbols = symbols;
        data.x = x;
        data.y = y;
        data.z = z;
        data.xOverall = xOverall;
        data.yOverall = yOverall;
        data.zOverall = zOverall;
        data.leftExcess = leftExcess;
        data.frontExcess = frontExcess;
        data.upExcess = upExcess;
        data.diameter = diameter;
        data.volume = volume;
        data.weight = weight;
        data.maxLoad = maxLoad;
        data.size = size;
        data.materials = materials;
        data.color = color;
        data.providerName = providerName;
        data.family = family;
        data.subfamily = subfamily;
        data.parcelCount = parcelCount;
        data.parametricTempData.mergeWith(parametricConfiguration);
        data.volumeCheckerTempData.mergeWith(volumeCheckerWorkspace);
        data.collisionStatus = collisionStatus;
        data.displayPrice = originalDisplayPrice;
        data.isDisplayable = isDisplayable;
        data.isRoom = isRoom;
        final Furniture f = new Furniture(data);
        if (hasCollection()) f.setCollection(collection);
        f.dynamicFields.addAll(dynamicFields);
        f.setOptionItemId(optionItemId);
        // The available variants must be filled before setCurrentVariant, which throws
        // IllegalArgumentException for a variant not in that list.
        f.availableVariants.clear();
        f.availableVariants.addAll(availableVariants);
        f.setCurrentVariant(currentVariant);
        // Set on the field directly, since no setter for the default variant exists.
        f.defaultVariant = defaultVariant;
        f.setPendingVariantId(pendingVariantId);
        f.photos().clear();
        f.photos().addAll(photos);
        f.shadeConfig = shadeConfig;
        f.accessoryConfig = accessoryConfig;
        // OptionManager.copyIn receives the copy's own manager, which the copy's constructor
        // created for it.
        option.copyIn(f.option);
        f.ecolixOptions.putAll(ecolixOptions);
        return f;
    }

    /**
     * Link this with the given {@link Configuration}.
     *
     * @param configuration new furniture configuration
     */
    public void linkTo(final Configuration configuration) {
        // The old configuration is told of the removal before the field changes; passing null only
        // unlinks, and passing the same configuration removes and then re-adds this item.
        if (this.linkedConfig != null) {
            this.linkedConfig.overriders().notifyItemRemoved(this);
        }
        this.linkedConfig = configuration;
        if (this.linkedConfig != null) {
            this.linkedConfig.overriders().notifyItemAdded(this);
        }
    }

    /**
     * Provide the directly linked Configuration.
     *
     * @return the configuration
     * @see #linkTo(Configuration)
     */
    public final Configuration configuration() {
        return linkedConfig;
    }

    /**
     * Whether there is a photo album.
     *
     * @return true if it has an album, false otherwise
     */
    public final boolean hasAlbum() {
        // albumStart returns -1 when no photo remains for the album, so any index from 0 up means
        // an album exists.
        return albumStart() >= 0;
    }

    /**
     * Get the photos of the album.
     *
     * @return the list (empty if without album)
     */
    public List<Photo> albumPhotos() {
        if (!hasAlbum()) return Collections.emptyList();
        // Returns a view backed by the photo list, not a copy; a structural change to photos
        // invalidates the view. Example: with a presentation tab and 3 photos, the view holds
        // photos 1 and 2.
        return photos.subList(albumStart(), photos.size());
    }

    /**
     * Find the start index of the album. If no photo is left for the album,
     * -1 is returned.
     *
     * @return an index among the photos that is the beginning of the album
     */
    private int albumStart() {
        // with a presentation tab, the first photo is not part of the album
        final int start = catalog()
            .getFurnitureDescriptionTabs()
            .contains(FurnitureDescTabs.ServerTabs.PRESENTATION)
            ? 1 : 0;
        // Example: with the PRESENTATION tab and a single photo, start is 1 and 1 >= 1, so -1 is
        // returned; without the tab and no photos, 0 >= 0 also gives -1.
        if (start >= photos.size()) {
            return -1;
        }
        return start;
    }

    @Override
    public List<Photo> photos() {
        // Returns the live list; copy uses it to fill the new instance.
        return photos;
    }

    @Override
    public Optional<String> mainPhoto() {
        // Takes the first photo even when a presentation tab keeps it out of the album, and
        // resolves its URL through Model.files().
        if (!photos.isEmpty()) {
            return Optional.of(Model
                .files().filePathOrUrl(photos.get(0).url()));
        }
        return Optional.absent();
    }

    /**
     * Set the id of the {@link FurnitureVariant} that must be set after when the furniture will be
     * updated with all its {@link #availableVariants()}.
     *
     * @param variantId furniture variant id
     */
    public void setPendingVariantId(final Optional<Long> variantId) {
        pendingVariantId = variantId;
    }

    /**
     * Add one variant available for this furniture. If it matches the pending variant id, it
     * becomes the current one. A default variant also becomes the current one when none is set.
     *
     * @param furnitureVariant the furniture variant to add
     */
    public void addVariant(final FurnitureVariant furnitureVariant) {
        // The list is re-sorted by the variants' natural order on every add, so it stays ordered
        // whatever order the variants arrive in.
        availableVariants.add(furnitureVariant);
        Collections.sort(availableVariants);
        // A pending match wins over a default. Example: with pending id 7, adding default variant
        // 3 first makes 3 current, and then adding variant 7 replaces it; if 7 comes first, the
        // later default does not override it.
        if (pendingVariantId.isPresent()
            && (furnitureVariant.id() == pendingVariantId.get())) {
            currentVariant = Optional.of(furnitureVariant);
            pendingVariantId = Optional.absent();
        }
        // When several defaults are added, the last one becomes defaultVariant.
        if (furnitureVariant.isDefault()) {
            defaultVariant = Optional.of(furnitureVariant);
            if (!currentVariant.isPresent()) {
                currentVariant = Optional.of(furnitureVariant);
            }
        }
    }

    /** Set the current variant back to the default one. */
    public final void resetDefaultVariant() {
        // Leaves the current variant absent if no default variant was ever added.
        currentVariant = defaultVariant;
    }

    /**
     * Get the currently selected variant, that is to say the last one set.
     *
     * @return an {@link Optional} variant
     */
    public Optional<FurnitureVariant> currentVariant() {
        return currentVariant;
    }

    /**
     * Set the current variant.
     *
     * @param currentVariant the new current variant
     */
    public void setCurrentVariant(final Optional<FurnitureVariant> currentVariant) {
        // An absent value is accepted and clears the selection; a present one is checked with
        // equals against the available list.
        if (currentVariant.isPresent() && !availableVariants.contains(currentVariant.get())) {
            throw new IllegalArgumentException(
                "To set a variant to a furniture, is must be contained in the available variants"
            );
        }
        this.currentVariant = currentVariant;
    }

    /**
     * Get the list of available {@link FurnitureVariant} for this furniture.
     *
     * @return furniture variants list
     */
    public List<FurnitureVariant> availableVariants() {
        // The live list is returned; adding to it directly skips the sorting and pending-id
        // matching that addVariant performs.
        return availableVariants;
    }

    /** Whether this furniture has multiple variants or is just one item. */
    public boolean hasMultipleVariants() {
        return availableVariants().size() > 1;
    }

    /**
     * Get the parametric / assembly configuration of the item.
     */
    public final ParametricConfiguration parametricConfiguration() {
        return parametricConfiguration;
    }

    /**
     * The volume checker workspace of the item.
     */
    public final VolumeCheckerWorkspace volumeCheckerWorkspace() {
        return volumeCheckerWorkspace;
    }

    /**
     * The status policy associated of the item in case of collision on a zone.
     */
    public final CollisionStatus collisionStatus() {
        return collisionStatus;
    }

    /**
     * Get the list of this furniture's dynamic fields.
     *
     * @return dynamic fields, empty if none
     */
    public final List<FurnitureDynamicField> dynamicFields() {
        return dynamicFields;
    }

    // FILEABLE ////////////////////////////////////////////////////////////////

    @Override
    public Pair<String, Long> getFileableInfo() {
        // Identifies this item to file handling by the "furniture" kind and its id.
        return new Pair<>("furniture", id());
    }

    // CAN BE OPTIONNED ////////////////////////////////////////////////////////

    @Override
    public Optional<Long> optionItemId() {
        return optionItemId;
    }

    @Override
    public OptionManager optionManager() {
        return option;
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting o) {
        return o.furnitures;
    }

    @Override
    public Optional<FurnitureVariant> furnitureVariant() {
        // Same value as currentVariant(), exposed through the option interface.
        return currentVariant;
    }

    @Override
    public boolean isInConfiguration() {
        // False when linked to a configuration whose main furniture is a different item; equality
        // is judged by CommonUtils.objectsEqual.
        return linkedConfig != null
            && CommonUtils.objectsEqual(this, linkedConfig.furniture());
    }

    @Override
    public List<Shade> shadesOnItem() {
        if (linkedConfig == null) return Collections.emptyList();
        // Reads the entry stored under key -1L in the configuration's shades map; the unchecked
        // cast expects that entry to be a List of Shade.
        final List<Shade> shades = (List<Shade>) linkedConfig.shadesByParentId().get(-1L);
        if (shades == null) return Collections.emptyList();
        return shades;
    }

    @Override
    public Optional<? extends Modifiable> parentItem() {
        return Optional.absent();
    }

    @Override
    public ModelType optionableType() {
        return ModelType.furniture;
    }

    @Override
    public Set<Optionable> optionablesInConfig() {
        if (linkedConfig != null) {
            return linkedConfig.currentOptionables();
        }
        return Collections.emptySet();
    }

    @Override
    public Optional<ThemeInstance> themeInstance() {
        if (linkedConfig == null) return Optional.absent();
        return Optional.of(linkedConfig.themeInstance());
    }

    @Override
    public Collection<Zone> zones() {
        if (linkedConfig == null) return Collections.emptyList();
        // Collects the configuration structure's targets of kind SHADES; empty when unlinked.
        return linkedConfig.structure().allTargets(Modifiable.ModifiableType.SHADES);
    }

    @Override
    public Optional<ParametricInformation> parametricInformation() {
        // Present only when linked and the configuration reports that it has parametric
        // information.
        if (linkedConfig != null && linkedConfig.hasParametricInformation()) {
            return Optional.of(linkedConfig.parametricInformation());
        }
        return Optional.absent();
    }

    // PRICE //////////////////////////////////////////////////////////////

    /**
     * Whether this furniture should display its price, using global and the original value.
     *
     * @return display price, or not
     */
    public boolean displayPrice() {
        // All three conditions must hold: a room never shows a price, Model.correctedPriceDisplay
        // must allow it, and there must be an own price or a linked configuration.
        return !isRoom()
            && Model.correctedPriceDisplay(this)
            &&
            // without an own price, a linked configuration still allows the display
            (price.isPresent() || configuration() != null);
    }

    /**
     * Whether this furniture should display its prices.
     *
     * @return display price, or not
     */
    public boolean displayPriceOriginalValue() {
        // The flag exactly as read from the data, without the room, model or price checks that
        // displayPrice applies.
        return originalDisplayPrice;
    }

    public boolean isRoom() {
        return isRoom;
    }

    public boolean isDisplayable() {
        return isDisplayable;
    }

    public final boolean hasDatasheet() {
        // Needs datasheets enabled on the catalog, and is false for rooms.
        return catalog().datasheet() && !isRoom();
    }

    /**
     * Get the accessories configuration, loaded from the controller on first use.
     */
    public AccessoryConfig accessoryConfig() {
        // If the controller returns null, the check repeats on the next call instead of caching
        // the null.
        if (accessoryConfig == null) {
            accessoryConfig = Model.controller().accessoryConfigFor(id(), assemblyId);
        }
        return accessoryConfig;
    }

    /**
     * Get the shade configuration, loaded from the controller on first use.
     */
    public ShadeConfig shadeConfig() {
        if (shadeConfig == null) {
            // Without a dressing id the controller is not asked at all and NO_CONFIG is cached.
            shadeConfig = dressingId.isPresent()
                ? Model.controller().shadeConfigFor(dressingId.get())
                : ShadeConfig.NO_CONFIG;
        }
        return shadeConfig;
    }

    /**
     * Get the count of all existing details for this furniture.
     *
     * @return number of details
     */
    public int detailsCount() {
        // Counts one per present detail plus each dynamic field; price, overall sizes, excesses,
        // provider and family are not counted. Example: a non-empty reference, x and y present and
        // 2 dynamic fields give 1 + 1 + 1 + 2 = 5.
        return 0
            + (reference().isEmpty() ? 0 : 1)
            + (hasX() ? 1 : 0)
            + (hasY() ? 1 : 0)
            + (hasZ() ? 1 : 0)
            + (hasDiameter() ? 1 : 0)
            + (hasVolume() ? 1 : 0)
            + (hasWeight() ? 1 : 0)
            + (hasMaxLoad() ? 1 : 0)
            + (hasSymbols() ? 1 : 0)
            + (hasSize() ? 1 : 0)
            + (hasColors() ? 1 : 0)
            + (hasMaterials() ? 1 : 0)
            + (hasParcelCount() ? 1 : 0)
            + dynamicFields.size();
    }

    public String rawReference() {
        // The reference as read from the data, before options and configuration overriders are
        // applied.
        return reference;
    }

    @Override
    public String reference() {
        // The selected option adjusts the raw reference first, and a linked configuration's
        // overriders then get that adjusted value; reversing the order would let the option step
        // discard an override.
        String ref = option.selected().reference(reference);
        if (configuration() != null) {
            ref =
                configuration()
                    .overriders()
                    .referenceOf(this, ref);
        }
        return ref;
    }

    // Concrete //////////////////////////////////////////////////////////////////

    @Override
    public Optional<String> categoriesAsString() {
        return Optional.absent();
    }

    // Server ////////////////////////////////////////////////////////////////////

    @Override
    public void setOptionItemId(final Optional<Long> optionItemId) {
        this.optionItemId = optionItemId;
    }

    public Optional<String> shortDescription() {
        return shortDescription;
    }

    public Optional<String> description() {
        return description;
    }

    public Optional<String> url() {
        return url;
    }

    /**
     * Any URL at all ?
     *
     * @return true if any
     */
    public boolean hasUrl() {
        // A present URL must also pass UrlUtils.isSupportedUrl, so an unsupported URL counts as no
        // URL.
        return url.isPresent() && UrlUtils.isSupportedUrl(url.get());
    }

    public int getCommentsNumber() {
        return commentsNumber;
    }

    public float getPopularity() {
        return popularity;
    }

    public long getStructureId() {
        return structureId;
    }

    public Optional<Long> getDressingId() {
        return dressingId;
    }

    public Optional<Long> defaultThemeId() {
        return defaultThemeId;
    }

    public Optional<Long> defaultProductRangeId() {
        return defaultProductRangeId;
    }

    public Optional<Long> assemblyId() {
        return assemblyId;
    }

    /**
     * Whether this furniture is attached to a collection ?
     *
     * @return true if any, false otherwise.
     */
    public final boolean hasCollection() {
        return collection.isPresent();
    }

    /**
     * {@link FCollection}, in which this furniture is included.
     */
    public final Optional<FCollection> collection() {
        return collection;
    }

    /**
     * Set the collection the furniture belongs to.
     *
     * @param collection The collection
     */
    public final void setCollection(final Optional<FCollection> collection) {
        this.collection = collection;
    }

    public Optional<BigDecimal> rawPrice(final boolean localePrice) {
        // With localePrice the selected option maps the stored price; otherwise the stored price
        // is returned unchanged.
        if (localePrice) return option.selected().price(price);
        return price;
    }

    public Optional<BigDecimal> rawEcotax(final boolean localePrice) {
        // Same rule as rawPrice, applied to the ecotax through the selected option.
        if (localePrice) return option.selected().ecotax(ecotax);
        return ecotax;
    }

    public boolean hasSymbols() {
        return symbols.isPresent();
    }

    /**
     * Raw symbols string.
     *
     * @return symbols
     */
    public Optional<String> symbols() {
        return symbols;
    }

    /**
     * Symbols as list, one entry per character.
     *
     * @return symbols as list
     */
    public List<String> symbolsAsList() {
        final List<String> list = Lists.newArrayList();
        if (hasSymbols()) {
            // Works on UTF-16 char units, so "AB" gives ["A", "B"] and a character outside the
            // Basic Multilingual Plane gives two entries.
            for (int i = 0; i < symbols.get().length(); i++) {
                list.add(String.valueOf(symbols.get().charAt(i)));
            }
        }
        return list;
    }

    public Optional<BigDecimal> getX() {
        return x;
    }

    public String getXAsString(final boolean withUnit) {
        // With withUnit the suffix is the localized text of the catalog measurement system's
        // dimension string; without it no suffix is passed.
        return TextUtils.formatDecimalWithSuffix(
            x,
            withUnit
                ? Optional.of(Model.instance().text(
                catalog().measurementSystem().dimensionString()))
                : Optional.absent(),
            1
        );
    }

    public boolean hasX() {
        return getX().isPresent();
    }

    public Optional<BigDecimal> getY() {
        return y;
    }

    public String getYAsString(final boolean withUnit) {
        // Same formatting as getXAsString, applied to y.
        return TextUtils.formatDecimalWithSuffix(
            y,
            withUnit
                ? Optional.of(Model.instance().text(
                catalog().measurementSystem().dimensionString()))
                : Optional.absent(),
            1
        );
    }

    public boolean hasY() {
        return getY().isPresent();
    }

    public Optional<BigDecimal> getZ() {
        return z;
    }

    public String getZAsString(final boolean withUnit) {
        // Same formatting as getXAsString, applied to z.
        return TextUtils.formatDecimalWithSuffix(
            z,
            withUnit
                ? Optional.of(Model.instance().text(
                catalog().measurementSystem().dimensionString()))
                : Optional.absent(),
            1
        );
    }

    public boolean hasZ() {
        return getZ().isPresent();
    }

    public Optional<BigDecimal> getXOverall() {
        return xOverall;
    }

    public Optional<BigDecimal> getYOverall() {
        return yOverall;
    }

    public Optional<BigDecimal> getZOverall() {
        return zOverall;
    }

    public Optional<BigDecimal> getLeftExcess() {
        return leftExcess;
    }

    public Optional<BigDecimal> getFrontExcess() {
        return frontExcess;
    }

    public Optional<BigDecimal> getUpExcess() {
        return upExcess;
    }

    public final Optional<BigDecimal> diameter() {
        return diameter;
    }

    public final String diameterAsString(final boolean withUnit) {
        // Uses the dimension unit of the catalog measurement system, like x, y and z, but passes 2
        // as the last argument where they pass 1.
        return TextUtils.formatDecimalWithSuffix(
            diameter,
            withUnit
                ? Optional.of(Model.instance().text(
                catalog().measurementSystem().dimensionString()))
                : Optional.absent(),
            2
        );
    }

    public boolean hasDiameter() {
        return diameter().isPresent();
    }

    public final Optional<BigDecimal> volume() {
        return volume;
    }

    public final String volumeAsString(final boolean withUnit) {
        return TextUtils.formatDecimalWithSuffix(
            volume,
            withUnit
                ? Optional.of(Model.instance().text(Strings.FURNITURE_VOLUME_UNIT))
                : Optional.absent(),
            2
        );
    }

    public boolean hasVolume() {
        return volume().isPresent();
    }

    public final Optional<BigDecimal> weight() {
        return weight;
    }

    public final String weightAsStringWithUnit() {
        // Always adds the weight unit of the catalog measurement system; there is no variant
        // without the unit.
        return TextUtils.formatDecimalWithSuffix(
            weight,
            Optional.of(Model.instance().text(
                catalog().measurementSystem().weightString())),
            2);
    }

    public boolean hasWeight() {
        return weight().isPresent();
    }

    public final Optional<BigDecimal> maxLoad() {
        return maxLoad;
    }

    public final String maxLoadAsString(final boolean withUnit) {
        // Uses the same weight unit as weightAsStringWithUnit, but only when withUnit is set.
        return TextUtils.formatDecimalWithSuffix(
            maxLoad,
            withUnit
                ? Optional.of(Model.instance().text(
                catalog().measurementSystem().weightString()))
                : Optional.absent(),
            2);
    }

    public final String maxLoadShortTitleAsString() {
        // Returns only the localized max-load label of the measurement system, not the value.
        return Model.instance().text(catalog().measurementSystem().maxLoadString());
    }

    public boolean hasMaxLoad() {
        return maxLoad().isPresent();
    }

    public final Optional<String> size() {
        return size;
    }

    public boolean hasSize() {
        return size().isPresent();
    }

    public final Optional<String> materials() {
        return materials;
    }

    public boolean hasMaterials() {
        return materials().isPresent();
    }

    public final Optional<String> colors() {
        // Backed by the color field; the plural name refers to the same single string.
        return color;
    }

    public boolean hasColors() {
        return color.isPresent();
    }

    public final Optional<String> providerName() {
        return providerName;
    }

    public boolean hasProviderName() {
        return providerName.isPresent();
    }

    public final Optional<String> family() {
        return family;
    }

    public boolean hasFamily() {
        return family.isPresent();
    }

    public final Optional<String> subfamily() {
        return subfamily;
    }

    public boolean hasSubfamily() {
        return subfamily.isPresent();
    }

    public final int parcelCount() {
        // Call only when hasParcelCount() is true; Guava's Optional.get throws
        // IllegalStateException when the value is absent.
        return parcelCount.get();
    }

    @Override
    public final String toString() {
        // Built from the resolved reference(), so the text changes with option selection and
        // configuration linkage.
        return id() + "_" + super.toString() + "_" + reference();
    }

    public boolean hasParcelCount() {
        return parcelCount.isPresent();
    }

    // POPO :) ///////////////////////////////////////////////////////////////////

    @Override
    protected boolean equalsInternal(CategoryChild categoryChild) {
        // The cast has no check, so the argument must be a Furniture; only the current variants
        // are compared here.
        final Furniture other = ((Furniture) categoryChild);
        return CommonUtils.objectsEqual(this.currentVariant, other.currentVariant);
    }

    @Override
    public BigDecimal sortingPrice() {
        // Returns null when no price is present, and uses the stored price without any option
        // adjustment.
        return price.orNull();
    }

    /**
     * The ecolix options of this furniture.
     *
     * @return ecolix options by id
     */
    @Override
    public Map<Long, EcolixOption> ecolixOptions() {
        return ecolixOptions;
    }

    @Override
    public boolean isCompatible() {
        // Every furniture reports itself as compatible.
        return true;
    }

    @Override
    public Furniture linkedFurniture() {
        // A furniture is its own linked furniture.
        return this;
    }

    /**
     * Mutable holder that the Furniture constructor reads; callers fill it field by field, usually
     * after initAsEmpty, and copy fills it from an existing instance.
     */
    public static class FurnitureTempData extends CategoryChildTempData {
        public String reference;
        public Optional<String> shortDescription, description, url;
        public int commentsNumber;
        public float popularity;
        public long structureId;
        public Optional<Long> dressingId;
        public Optional<Long> defaultThemeId;
        public Optional<Long> defaultProductRangeId;
        public Optional<Long> assemblyId;
        public Optional<Long> collectionId;
        public Optional<BigDecimal> price, ecotax, x, y, z, xOverall, yOverall, zOverall, leftExcess,
            frontExcess, upExcess, diameter, volume, weight, maxLoad;
        public Optional<String> symbols;
        public Optional<String> size, materials, color, providerName, family, subfamily;
        public Optional<Integer> parcelCount;
        public boolean displayPrice, isDisplayable, isRoom;
        public CollisionStatus collisionStatus;
        /**
         * Created with the holder and never replaced, so copy can merge the parametric
         * configuration into it before construction.
         */
        public final ParametricConfiguration.ParametricTempData parametricTempData =
            new ParametricConfiguration.ParametricTempData();
        public final VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData volumeCheckerTempData =
            new VolumeCheckerWorkspace.VolumeCheckerWorkspaceTempData();

        @Override
        public final void initAsEmpty() {
            // Resets the inherited fields first, then sets every Optional here to absent so the
            // constructor never reads a null Optional.
            super.initAsEmpty();
            reference = "";
            shortDescription = Optional.absent();
            description = Optional.absent();
            url = Optional.absent();
            commentsNumber = 0;
            popularity = 0.0f;
            // -1L is the empty value here, because structureId is a primitive long and cannot be
            // absent.
            structureId = -1L;
            dressingId = Optional.absent();
            assemblyId = Optional.absent();
            collectionId = Optional.absent();
            defaultThemeId = Optional.absent();
            defaultProductRangeId = Optional.absent();

            price = Optional.absent();
            ecotax = Optional.absent();
            symbols = Optional.absent();
            x = Optional.absent();
            y = Optional.absent();
            z = Optional.absent();
            xOverall = Optional.absent();
            yOverall = Optional.absent();
            zOverall = Optional.absent();
            leftExcess = Optional.absent();
            frontExcess = Optional.absent();
            upExcess = Optional.absent();
            diameter = Optional.absent();
            volume = Optional.absent();
            weight = Optional.absent();
            maxLoad = Optional.absent();
            size = Optional.absent();
            materials = Optional.absent();
            color = Optional.absent();
            providerName = Optional.absent();
            family = Optional.absent();
            subfamily = Optional.absent();
            parcelCount = Optional.absent();

            displayPrice = false;
            isDisplayable = false;
            isRoom = false;
            // An empty holder starts as having no collision.
            collisionStatus = CollisionStatus.NO_COLLISION;
        }
    }
}
