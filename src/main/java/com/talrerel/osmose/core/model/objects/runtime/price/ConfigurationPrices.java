/*
 * Gathers the pricing of one Configuration. It owns one each of the rule, furniture, part and
 * theme price helpers, all built with this object so they can reach the configuration and one
 * another, and it sums their results. total adds the furniture price, then either the priced theme
 * or each shade, then either the priced assembly theme or each accessory, unless prices are hidden
 * or the theme overrides the whole price. totalEcotax follows the same pattern. The string methods
 * format these totals with the catalog's money symbol, and a static helper does the same across
 * several configurations.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

public class ConfigurationPrices implements Serializable {
    /**
     * These initializers run before the constructor body assigns configuration, so the helpers
     * must not read it from their constructors.
     */
    private final ConfigurableManager configurableManager = new ConfigurableManager(this);
    private final FurniturePrices furniturePrices = new FurniturePrices(this);
    private final PartPrices partPrices = new PartPrices(this);
    private final ThemePrices themePrices = new ThemePrices(this);
    /**
     * Package-private so the price helpers read it directly.
     */
    final Configuration configuration;

    public ConfigurationPrices(Configuration aConfiguration) {
        this.configuration = aConfiguration;
    }

    public final ConfigurableManager configurables() {
        return this.configurableManager;
    }

    public final FurniturePrices furniture() {
        return this.furniturePrices;
    }

    public final PartPrices parts() {
        return this.partPrices;
    }

    public final ThemePrices themes() {
        return this.themePrices;
    }

    final Catalog catalog() {
        return this.configuration.furniture().catalog();
    }

    public static Pair<String, String> totalPriceAndEcotax(Collection<Configuration> configurations) {
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal totalEcotax = BigDecimal.ZERO;
        Catalog catalog = null;

        // The catalog of the last configuration is used to format both sums; an empty collection
        // leaves it null and yields two empty strings.
        for (Configuration configuration : configurations) {
            totalPrice = totalPrice.add(configuration.prices().total());
            totalEcotax = totalEcotax.add(configuration.prices().totalEcotax());
            catalog = configuration.furniture().catalog();
        }

        String priceAsString = "";
        String ecotaxAsString = "";
        // The ecotax is only formatted when the price is non-zero.
        if (!totalPrice.equals(BigDecimal.ZERO) && catalog != null) {
            priceAsString = Model.instance().priceAsStringWithMoneySymbol(catalog, totalPrice);
            if (!totalEcotax.equals(BigDecimal.ZERO)) {
                ecotaxAsString = Model.instance().ecotaxAsStringWithMoneySymbol(catalog, totalEcotax);
            }
        }

        return new Pair<>(priceAsString, ecotaxAsString);
    }

    public final BigDecimal total() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Hidden prices make the total zero before any theme or part is looked at.
        if (!this.configuration.displayPrice(true)) {
            return totalPrice;
        } else if (this.configuration.themeInstance().theme().isPresent()) {
            Optional<BigDecimal> overridenPrice = this.themePrices.overridenPrice((Theme)this.configuration.themeInstance().theme().get());
            // An overridden theme price stands for the whole configuration, so furniture, shades
            // and accessories are not added.
            if (overridenPrice.isPresent()) {
                return (BigDecimal)overridenPrice.get();
            }
        }

        if (this.configuration.furniture() != null) {
            totalPrice = totalPrice.add(this.furniturePrices.price());
        }

        // A priced theme replaces the sum of the shade prices, and a priced assembly theme below
        // replaces the accessory prices; the two choices are independent.
        if (this.configuration.themeInstance().hasThemeWithPrice()) {
            totalPrice = totalPrice.add(((Theme)this.configuration.themeInstance().theme().get()).price());
        } else {
            for (Shade part : this.configuration.shades().values()) {
                totalPrice = totalPrice.add(this.partPrices.price(part));
            }
        }

        if (this.configuration.assemblyThemeInstance().hasThemeWithPrice()) {
            totalPrice = totalPrice.add(((AssemblyTheme)this.configuration.assemblyThemeInstance().theme().get()).price());
        } else {
            for (Accessory accessory : this.configuration.accessories().values()) {
                totalPrice = totalPrice.add(this.partPrices.price(accessory));
            }
        }

        return totalPrice;
    }

    public final BigDecimal totalEcotax() {
        // Unlike total, neither displayPrice nor an overridden theme price is checked here.
        BigDecimal totalEcotax = BigDecimal.ZERO;
        if (this.configuration.furniture() != null) {
            totalEcotax = totalEcotax.add(this.furniturePrices.ecotax());
        }

        if (this.configuration.assemblyThemeInstance().hasThemeWithPrice()) {
            totalEcotax = totalEcotax.add(this.themePrices.ecotax((BaseTheme)this.configuration.assemblyThemeInstance().theme().get()));
        } else {
            for (Accessory accessory : this.configuration.accessories().values()) {
                totalEcotax = totalEcotax.add(this.partPrices.ecotax(accessory));
            }
        }

        if (this.configuration.themeInstance().hasThemeWithPrice()) {
            totalEcotax = totalEcotax.add(this.themePrices.ecotax((BaseTheme)this.configuration.themeInstance().theme().get()));
        } else {
            for (Shade shade : this.configuration.shades().values()) {
                totalEcotax = totalEcotax.add(this.partPrices.ecotax(shade));
            }
        }

        return totalEcotax;
    }

    public final String totalAsString() {
        BigDecimal totalPrice = this.total();
        // Zero and negative totals give an empty string rather than a formatted amount.
        if (totalPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return "";
        } else {
            Catalog catalog = this.catalog();
            return Model.instance().priceAsStringWithMoneySymbol(catalog, totalPrice);
        }
    }

    public final String totalEcotaxAsString() {
        BigDecimal totalEcotax = this.totalEcotax();
        if (totalEcotax.compareTo(BigDecimal.ZERO) <= 0) {
            return "";
        } else {
            Catalog catalog = this.catalog();
            return Model.instance().ecotaxAsStringWithMoneySymbol(catalog, totalEcotax);
        }
    }
}
