/*
 * Represents a shade part with an optional per-unit surface and unit, its shade categories and its
 * price configurations. A runtime surface to fill is set later, and from it
 * numberOfUnitsForSurface derives a cached unit count equal to the surface to fill divided by the
 * unit surface, rounded up. setSurfaceToFill clears that cache. copy rebuilds a shade through
 * ShadeTempData and carries over categories, the surface to fill and price configurations. The
 * shade is hidden from the user when an activated price rule uses IGNORE_PRICE. It takes part in
 * price rules through priceConfigurableInfo and mainValueFor.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.CommonUtils;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Shade extends BasePart implements PriceConfigurable, Taggable<ServerTag> {

    private final Optional<BigDecimal> surface;
    private final Optional<String> unit;
    private final Set<ShadeCategory> shadeCategories = Sets.newHashSet();
    private final List<PriceConfiguration> priceConfigurations = Lists.newArrayList();
    /**
     * Created lazily by priceConfigurableInfo().
     */
    private PriceConfigurableInfo priceConfigurableInfo;

    public Shade(final ShadeTempData data) {
        super(data);
        this.surface = data.surface;
        this.unit = data.unit;
    }

    public final Shade copy() {
        // Keeps the current relationship.
        return copy(relationship());
    }

    /**
     * Copies this shade and applies a new relationship to the copy.
     *
     * @param relationship The new relationship to apply on the new instance.
     * @return The new instance, with its categories, surface to fill and price configurations copied.
     */
    public final Shade copy(final PartInstance relationship) {
        final ShadeTempData data = new ShadeTempData();
        // Base part fields come from this shade, with the given relationship in place of its own.
        fillTempData(data, relationship);
        data.surface = this.surface;
        data.unit = this.unit;
        final Shade newInstance = new Shade(data);
        this.copyExtraInfoIn(newInstance);
        // The copy gets its own set and list, but the ShadeCategory and PriceConfiguration
        // elements are shared with the original.
        newInstance.shadeCategories.addAll(this.shadeCategories);
        // Passed through the setter, which also leaves the copy's unit cache empty so the copy
        // computes it again on demand.
        newInstance.setSurfaceToFill(this.surfaceToFill);
        newInstance.priceConfigurations.addAll(this.priceConfigurations);
        return newInstance;
    }

    /**
     * Runtime state that does not come from the temp data. unitsToUse caches the result of
     * numberOfUnitsForSurface.
     */
    private Optional<BigDecimal> surfaceToFill = Optional.absent();
    private Optional<BigDecimal> unitsToUse = Optional.absent();

    public Optional<BigDecimal> surfaceToFill() {
        return this.surfaceToFill;
    }

    public void setSurfaceToFill(final Optional<BigDecimal> surfaceToFill) {
        this.surfaceToFill = surfaceToFill;
        // Clears the cached unit count so that it is recalculated from the new surface.
        this.unitsToUse = Optional.absent();
    }

    public boolean hasUnitDetails(final boolean assumeUnitExists) {
        // Requires both the runtime surface to fill and the per-unit surface. When
        // assumeUnitExists is true, a unit label is also required.
        boolean result = this.surfaceToFill.isPresent() && this.surface().isPresent();

        if (assumeUnitExists) {
            result = result && this.unit.isPresent();
        }

        return result;

    }

    public Optional<BigDecimal> numberOfUnitsForSurface() {
        // Computed once and then reused until setSurfaceToFill resets it. Without the details it
        // stays absent.
        if (!this.unitsToUse.isPresent() && this.hasUnitDetails(false)) {
            // Division to scale 0 rounding up. A surface to fill of 10 with a unit surface of 3
            // gives 4, and 9 with 3 gives exactly 3. A unit surface of zero makes divide throw
            // ArithmeticException.
            this.unitsToUse = Optional.of(this.surfaceToFill.get().divide(this.surface.get(), 0, BigDecimal.ROUND_CEILING));
        }

        return this.unitsToUse;
    }

    /*
     * Simple getters.
     */

    public Optional<BigDecimal> surface() {
        return this.surface;
    }

    public final Set<ShadeCategory> shadeCategories() {
        return this.shadeCategories;
    }

    /**
     * Collects each direct category together with all of its ancestors. Because the result is a
     * set, a shared ancestor appears once.
     */
    public final Set<ShadeCategory> shadeCategoriesWithAllParents() {
        final Set<ShadeCategory> shadeCategories = Sets.newHashSet();
        for (final ShadeCategory category : this.shadeCategories) {
            addShadeCategoryParent(shadeCategories, category);
        }
        return shadeCategories;
    }

    private void addShadeCategoryParent(
            final Set<ShadeCategory> shadeCategories, ShadeCategory category
    ) {
        // The do-while adds the starting category before walking up, and stops at the first
        // category whose parent is absent.
        do {
            shadeCategories.add(category);
            category = category.parent().orNull();
        } while (category != null);
    }

    public Optional<String> unit() {
        return unit;
    }

    @Override
    public final ModelType partType() {
        return ModelType.shade;
    }

    @Override
    protected Pair<String, Long> getFileableInfoInternal() {
        return new Pair<>("shade", this.id());
    }

    @Override
    public PriceConfigurableInfo priceConfigurableInfo() {
        if (this.priceConfigurableInfo == null) {
            // Built on first call from the relationship's location parent id at that moment, then
            // reused as is.
            this.priceConfigurableInfo = new PriceConfigurableInfo(
                    ConfigurableType.SHADE, this.id(), relationship().location().parentId
            );
        }
        return this.priceConfigurableInfo;
    }

    @Override
    public boolean hasPriceConfigurations() {
        return !this.priceConfigurations.isEmpty();
    }

    @Override
    public List<PriceConfiguration> priceConfigurations() {
        return this.priceConfigurations;
    }

    @Override
    public Collection<Zone> zones() {
        return Collections.emptyList();
    }

    @Override
    public int locationHashcode() {
        return this.relationship().hashCode();
    }

    @Override
    public BigDecimal mainValueFor(final Variable variable) {
        // Both supported variables use the raw price, which may be null when absent. Any other
        // variable throws IllegalArgumentException.
        switch (variable) {
            case IGNORE_PRICE:
            case PERCENT_FURNITURE_PRICE:
                return rawPrice(true).orNull();
            default:
                throw new IllegalArgumentException("Price configuration variable not supported");
        }
    }

    @Override
    public final boolean isUserVisible() {
        // Hidden only if some IGNORE_PRICE configuration has its rule activated for this shade.
        // Otherwise, including when there are no configurations, the shade is visible.
        if (hasPriceConfigurations()) {
            for (final PriceConfiguration priceConfiguration : this.priceConfigurations) {
                if (priceConfiguration.variable() != Variable.IGNORE_PRICE)
                    continue;
                if (configuration().prices().configurables().isRuleActivated(this, priceConfiguration))
                    return false;
            }
            return true;
        } else return true;
    }

    @Override
    protected Modifiable.ModifiableType modifiableType() {
        return Modifiable.ModifiableType.SHADES;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Adds the runtime surface to fill to the base part hash, so a shade's hash changes when
        // setSurfaceToFill is called.
        return CommonUtils.combineHash(hash, this.surfaceToFill);
    }

    @Override
    protected int compareRuntimeInfo(final BasePart part) {
        final Shade that = (Shade) part;
        // Runtime comparison looks only at the surface to fill. The cast assumes the other part is
        // a Shade and throws ClassCastException otherwise.
        int result = CommonUtils.compareOptionals(this.surfaceToFill, that.surfaceToFill);
        return result;
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.shades;
    }

    /*
     * Taggable implementation.
     */

    @Override
    public long taggableId() {
        return this.id();
    }

    @Override
    public Collection<ServerTag> tags() {
        // Always throws UnsupportedOperationException, so callers must not ask a shade for its
        // tags.
        throw new UnsupportedOperationException("Shade does not needs tags to be loaded for now");
    }

    @Override
    public TaggableType taggableType() {
        return TaggableType.SHADES;
    }

    /**
     * Loader-filled arguments for the Shade constructor. Both Optionals must be set, possibly to
     * absent, before construction.
     */
    public static class ShadeTempData extends PartTempData {

        public Optional<BigDecimal> surface;
        public Optional<String> unit;

        @Override
        public final void initAsEmpty() {
            // The superclass reset runs first, then surface and unit are set to absent.
            super.initAsEmpty();
            this.surface = Optional.absent();
            this.unit = Optional.absent();
        }

    }

}
