/*
 * A dressing theme built from ThemeTempData through BaseTheme. Price and ecotax are resolved
 * through the linked configuration's overriders when a configuration is attached, falling back to
 * the theme's raw values. Sorting uses the catalog's dressing-theme order.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;

public class Theme extends BaseTheme<ThemeLink> {

    public Theme(final ThemeTempData data) {
        super(data);
    }

    /**
     * Réalise une copie de l'instance.
     */
    @Override
    public final Theme copy() {
        // The base fields go through fillTempData into the new instance's constructor, then
        // copyExtraInfoIn transfers whatever the temp data does not carry.
        final ThemeTempData data = new ThemeTempData();
        this.fillTempData(data);
        final Theme theme = new Theme(data);
        this.copyExtraInfoIn(theme);
        return theme;
    }

    @Override
    public final boolean useThemePrice() {
        return this.rawPrice().isPresent();
    }

    @Override
    public Optional<BigDecimal> displayPrice() {
        // An explicitly set displayPrice wins. Without one, a linked configuration's override
        // price is used, else the raw price. With neither a display price nor a configuration, the
        // result is absent.
        if (this.displayPrice == null && this.linkedConfig != null) {
            return this.linkedConfig.overriders().linkedPrice(this).or(this.rawPrice());
        } else {
            return Optional.fromNullable(this.displayPrice);
        }
    }

    @Override
    public Optional<BigDecimal> rawEcotax() {
        if (this.linkedConfig != null) {
            // The linked ecotax replaces the base value only when present; otherwise the base
            // ecotax is kept.
            return this.linkedConfig.overriders().linkedEcotax(this).or(super.rawEcotax());
        }
        return super.rawEcotax();
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting itemSorting) {
        return itemSorting.dressingThemes;
    }

    @Override
    public Pair<String, Long> getFileableInfo() {
        return new Pair<>("theme", this.id());
    }

    public static class ThemeTempData extends BaseThemeTempData {}
}
