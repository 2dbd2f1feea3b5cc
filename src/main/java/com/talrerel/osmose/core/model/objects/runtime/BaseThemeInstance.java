package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.BaseThemeLinks;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common instance for BaseTheme, encapsulating common logic.
 */
public abstract class BaseThemeInstance<T extends BaseTheme<? extends BaseThemeLinks>>
        implements Serializable {

    /**
     * Keyed by target id, one current item per target. Concurrent map, so a null key or value
     * throws rather than being stored.
     */
    private final Map<Long, ThemeItem> itemForTarget = new ConcurrentHashMap<>();

    private Optional<T> lastLoadedTheme = Optional.absent();
    private Optional<T> lastFullyLoadedTheme = Optional.absent();
    private Optional<T> theme = Optional.absent();

    private final Configuration linkedConfiguration;

    /**
     * Create.
     *
     * @param linkedConfiguration Configuration linked to this instance.
     */
    public BaseThemeInstance(Configuration linkedConfiguration) {
        this.linkedConfiguration = linkedConfiguration;
    }

    /**
     * Copy this theme instance in another;
     *
     * @param other               Other theme instance.
     * @param otherConfiguration Configuration to link.
     */
    public final void copyIn(
            BaseThemeInstance<T> other,
            Configuration otherConfiguration
    ) {
        // Clears the other instance fully, including its items, before copying, so no stale target
        // entries survive.
        other.reset(true);
        other.setCurrentTheme(copyOf(theme));
        if (other.theme.isPresent()) {
            // The copy, not the source's own theme, is relinked here to the given configuration.
            other.theme.get().linkTo(otherConfiguration);
        }
        other.lastLoadedTheme = copyOf(lastLoadedTheme);
        if (other.lastLoadedTheme.isPresent()) {
            other.lastLoadedTheme.get().linkTo(otherConfiguration);
        }
        other.lastFullyLoadedTheme = copyOf(lastFullyLoadedTheme);
        if (other.lastFullyLoadedTheme.isPresent()) {
            other.lastFullyLoadedTheme.get().linkTo(otherConfiguration);
        }
        // ThemeItem is immutable, so sharing the same item objects between both maps is harmless.
        other.itemForTarget.putAll(itemForTarget);
    }

    public final Optional<T> theme() {
        return theme;
    }

    public final Optional<T> lastLoadedTheme() {
        return lastLoadedTheme;
    }

    public final Optional<T> lastFullyLoadedTheme() {
        return lastFullyLoadedTheme;
    }

    /**
     * Optionaly obtain the current ThemeItem on some target.
     *
     * @param targetId Id of the target to seek.
     * @return Object about item currenlty on this target.
     */
    public final Optional<ThemeItem> itemOnTarget(long targetId) {
        return Optional.fromNullable(itemForTarget.get(targetId));
    }

    /**
     * Optionaly obtain the current item ID on some target.
     *
     * @param targetId Id of the target to seek.
     * @return Id of the current item on this target.
     */
    public final Optional<Long> itemIdOnTarget(long targetId) {
        return itemOnTarget(targetId).transform(new ThemeItemToId());
    }

    /**
     * Apply a standalone part on the underlying configuration.
     * If this part auto-add on theme, then the current theme might not be
     * anymore the right one, so invalidate it in that case.
     *
     * @return True if this part auto-add on this instance.
     */
    public final boolean applyPart(FurniturePart standalonePart) {
        // With no configuration there is nothing to resolve the part against, so it never counts
        // as auto-added.
        if (linkedConfiguration == null) {
            return false;
        }
        long locationId = standalonePart.relationship().location().parentId;
        long targetId = standalonePart.relationship().compatibility().targetId;
        Optional<? extends Modifiable> linked;
        // A parent id of -1 means the part sits on the structure itself, not on an accessory
        // instance.
        if (locationId == -1) {
            linked = Optional.fromNullable(linkedConfiguration.structure());
        } else {
            linked = Optional.fromNullable(linkedConfiguration
                    .accessoryForInstanceId(locationId).orNull());
        }
        if (!linked.isPresent()) {
            return false;
        }
        // Only accessory parts look in the accessory targets; every other part type is looked up
        // among shade targets.
        Modifiable.ModifiableType target = standalonePart.partType().equals(
                ModelType.accessory
        )
                ? Modifiable.ModifiableType.ACCESSORIES
                : Modifiable.ModifiableType.SHADES;
        BaseTarget findTarget = (BaseTarget) linked.get().targets(target).get(targetId);
        if (findTarget == null) {
            return false;
        }

        boolean autoAddOnTheme = findTarget.autoAddOnTheme();
        if (autoAddOnTheme) {
            ThemeItem newItem = ThemeItem.of(standalonePart);
            Optional<ThemeItem> oldItem = itemOnTarget(targetId);
            // ThemeItem equality compares ids only, so putting the same item back keeps the
            // current theme, while a different id or an empty target drops it.
            if (!oldItem.isPresent() || !oldItem.get().equals(newItem)) {
                setCurrentTheme(Optional.<T>absent());
            }
            // Stored even when the theme is kept, so the newest item data replaces the old entry.
            itemForTarget.put(targetId, newItem);
        }
        return autoAddOnTheme;
    }

    /**
     * Clear the item on a target in this theme.
     *
     * @param targetType Type of the target.
     * @param item       Part instance whose target is cleared.
     */
    public final void clearTarget(
            Modifiable.ModifiableType targetType,
            PartInstance item
    ) {
        long targetId = item.compatibility().targetId;
        long locationId = item.location().parentId;

        Modifiable linked;
        if (locationId == -1) {
            // Unlike applyPart, this reads the configuration without a null check, so it needs a
            // linked configuration.
            linked = linkedConfiguration.structure();
        } else {
            linked = linkedConfiguration.accessoryForInstanceId(locationId).orNull();
        }

        ThemeItem existingItem;

        BaseTarget findTarget;

        // Only targets of the passed targetType are consulted here.
        boolean autoAddOnTheme = linked != null && (findTarget = (BaseTarget) linked
                .targets(targetType).get(targetId)) != null
                && findTarget.autoAddOnTheme();

        if (autoAddOnTheme) {
            // Auto-add targets lose their item; other targets keep it, but the theme is still
            // dropped if an item was there.
            existingItem = itemForTarget.remove(targetId);
        } else {
            existingItem = itemForTarget.get(targetId);
        }
        if (existingItem != null) {
            // Goes through setCurrentTheme so the overriders stop pointing at the old Theme.
            setCurrentTheme(Optional.<T>absent());
        }
    }

    /**
     * Initialize current theme instance from object from backend (bootstrap).
     *
     * @param backend_object Object from backend which will give the theme.
     */
    public final void loadAtInitialization(T backend_object) {
        // Marks the same object as both last loaded and last fully loaded.
        loadFrom(backend_object);
        endLoadingFor(backend_object);
    }

    /**
     * Load the current theme instance from object from backend.
     *
     * @param backend_object Object from backend giving the theme.
     */
    public final void loadFrom(T backend_object) {
        setCurrentTheme(Optional.of(backend_object));
        lastLoadedTheme = Optional.of(backend_object);
        // Adds or replaces entries per link target; items on targets the theme does not list are
        // kept.
        for (BaseThemeLinks object : backend_object.links()) {
            itemForTarget.put(object.targetId(), ThemeItem.of(object));
        }
    }

    /**
     * Update the last fully loaded theme.
     *
     * @param backendObject New last fully loaded theme.
     */
    public final void endLoadingFor(T backendObject) {
        lastFullyLoadedTheme = Optional.of(backendObject);
    }

    /**
     * Reset current theme and items.
     */
    public final void reset(boolean clear) {
        // Goes through setCurrentTheme so the overriders stop pointing at the old Theme.
        setCurrentTheme(Optional.<T>absent());
        lastLoadedTheme = Optional.absent();
        lastFullyLoadedTheme = Optional.absent();
        if (clear) {
            itemForTarget.clear();
        }
    }

    private void setCurrentTheme(Optional<T> newTheme) {
        // Exact class check: only a plain Theme, not a subclass, is mirrored into the overriders.
        if (theme.isPresent() && theme.get().getClass() == Theme.class) {
            linkedConfiguration.overriders().setCurrentTheme(Optional.<Theme>absent());
        }
        theme = newTheme;
        if (theme.isPresent()) {
            // The new theme is linked to this instance's configuration before it is published to
            // the overriders.
            theme.get().linkTo(linkedConfiguration);
            if (theme.get().getClass() == Theme.class) {
                linkedConfiguration.overriders()
                        .setCurrentTheme((Optional<Theme>) theme);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // lastFullyLoadedTheme is left out of equality and of hashCode below.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        } else {
            BaseThemeInstance other = (BaseThemeInstance) obj;
            return CommonUtils.objectsEqual(theme, other.theme) && CommonUtils
                    .objectsEqual(
                            lastLoadedTheme,
                            other.lastLoadedTheme
                    ) && CommonUtils
                    .objectsEqual(itemForTarget, other.itemForTarget);
        }
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, keeping the two consistent.
        int initial = 0;
        initial = CommonUtils.combineHash(initial, theme);
        initial = CommonUtils.combineHash(initial, lastLoadedTheme);
        initial = CommonUtils.combineHash(initial, itemForTarget);
        return initial;
    }

    /**
     * Create fresh theme copy, with isolated theme ID and links, but without
     * linked configuration reference.
     *
     * @param theme Theme to copy.
     */
    protected abstract Optional<T> copyOf(Optional<T> theme);

    /**
     * @return True if BaseTheme is not null and have a price.
     */
    public abstract boolean hasThemeWithPrice();

    /**
     * Immutable grouping of theme item data in a single object.
     */
    public final static class ThemeItem implements Serializable {

        private final long itemId;
        private final boolean hasIncrementalAnchorId;
        private final String itemReference;
        private final List<String> itemCategories;
        private final String itemFamily;

        /**
         * Create from raw values.
         *
         * @param itemId                    Id.
         * @param hasIncrementalAnchorId   False if the item isn't an accessory.
         * @param itemReference            Reference of the item.
         */
        public ThemeItem(
                long itemId,
                boolean hasIncrementalAnchorId,
                String itemReference
        ) {
            // Defaults to no categories and a null family, unlike the factory methods, which use
            // "" for a missing family.
            this(
                    itemId, hasIncrementalAnchorId, itemReference, Lists.<String>newArrayList(), null
            );
        }

        /**
         * Create from raw values.
         *
         * @param itemId                    Id.
         * @param hasIncrementalAnchorId   False if the item isn't an accessory.
         * @param itemReference            Reference of the item.
         * @param itemCategories           Categories of the item.
         * @param itemFamily               Family of the item.
         */
        public ThemeItem(
                long itemId,
                boolean hasIncrementalAnchorId,
                String itemReference,
                List<String> itemCategories,
                String itemFamily
        ) {
            this.itemId = itemId;
            this.hasIncrementalAnchorId = hasIncrementalAnchorId;
            this.itemReference = itemReference;
            this.itemCategories = itemCategories;
            this.itemFamily = itemFamily;
        }

        /**
         * Create ThemeItem object from FurniturePart.
         *
         * @return Created object.
         */
        public static ThemeItem of(FurniturePart part) {
            switch (part.partType()) {
                case accessory:
                    Accessory accessory = (Accessory) part;
                    return new ThemeItem(
                            accessory.id(), accessory.hasIncrementalAnchorId(),
                            accessory.rawReference(), accessory.categories(),
                            accessory.family().or("")
                    );
                case shade:
                    return new ThemeItem(
                            part.id(), false, part.rawReference(), part.categories(),
                            part.family().or("")
                    );
                default:
                    return new ThemeItem(part.id(), false, part.rawReference());
            }
        }

        /**
         * Create ThemeItem object from BaseThemeLinks.
         *
         * @param object Object to use as data source.
         * @return ThemeItem copy.
         */
        public static ThemeItem of(BaseThemeLinks object) {
            return new ThemeItem(
                    object.itemId(),
                    object.hasIncrementalAnchorId(), object.itemReference(),
                    object.itemCategories(), object.itemFamily().or("")
            );
        }

        /**
         * Id.
         */
        public final long id() {
            return itemId;
        }

        /**
         * Reference.
         */
        public final String reference() {
            return itemReference;
        }

        /**
         * Whether the item has an incremental anchor id.
         */
        public final boolean hasIncrementalAnchorId() {
            return hasIncrementalAnchorId;
        }

        /**
         * Categories.
         */
        public final List<String> categories() {
            return itemCategories;
        }

        /**
         * Family.
         */
        public final String family() {
            return itemFamily;
        }

        @Override
        public final boolean equals(Object object) {
            // Only the id takes part; reference, categories and family are ignored.
            return object != null && object.getClass() == this.getClass() &&
                    ((ThemeItem) object).id() == this.id();
        }

        @Override
        public final int hashCode() {
            // Truncates the long id, which stays consistent with id-only equality.
            return (int) itemId;
        }
    }

    /**
     * Function used to map ThemeItem to item ID.
     */
    private static final class ThemeItemToId
            implements Function<ThemeItem, Long>, Serializable {

        @Override
        public final Long apply(ThemeItem item) {
            // Returns the boxed item id for Optional.transform in itemIdOnTarget.
            return item.itemId;
        }
    }
}
