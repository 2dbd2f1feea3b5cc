/*
 * Builds the header line shown before a group of shades in a recap, made of a title and a total
 * base price. The title names the priced theme, or falls back to the theme label or the generic
 * shades label. The theme Optional is read from the configuration once, at construction, while
 * prices are read each time the total is requested. The total uses the theme's shared price when
 * the configuration has a priced theme, and otherwise sums the price of each shade in the list.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.CommonUtils;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewShadeHeader extends _ConfigurationViewItem {
    final private Optional<Theme> theme;
    final private List<Shade> shades;

    public ConfigurationViewShadeHeader(
            _ConfigurationViewUsage parameters, Configuration configuration, List<Shade> shades) {
        super(_ConfigurationViewType.SHADE_HEADER, parameters, configuration);
        // The theme Optional is captured here and is not read again from the configuration.
        this.theme = configuration.themeInstance().theme();
        this.shades = shades;
    }

    public String title(Usage textType) {
        StringBuilder title = new StringBuilder(30);

        switch (textType) {
            case EMAIL:
                title.append("<h3>");
                // A theme replaces the shade label only when isUsingTheme holds; a named theme
                // shows its name and an unnamed one shows the theme label. EMAIL adds the label
                // and " : " before the name and wraps the whole title in h3 tags.
                if (this.isUsingTheme()) {
                    if ((this.theme.get().name() != null) && (!this.theme.get().name().isEmpty())) {
                        // Displaying the theme.
                        title.append(Model.instance().text(Strings.RECAP_THEME_HEADER)).append(" : ")
                                .append(this.theme.get().name());
                    } else {
                        // Displaying a theme without name.
                        title.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
                    }
                } else {
                    title.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
                }

                return title.append("</h3>").toString();

            case CART:
            default:
                if (this.isUsingTheme()) {
                    if ((this.theme.get().name() != null) && (!this.theme.get().name().isEmpty())) {
                        // Displaying the theme.
                        title.append(this.theme.get().name());
                    } else {
                        // Displaying a theme without name.
                        title.append(Model.instance().text(Strings.RECAP_THEME_HEADER));
                    }
                } else {
                    title.append(Model.instance().text(Strings.RECAP_SHADE_HEADER));
                }

                return title.toString();
        }
    }

    private BigDecimal totalPrice() {
        // Hidden price details produce zero, which the public totalPrice turns into an empty
        // string.
        if (ModelConfiguration.hidePriceDetails) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalPrice;

        // Example: with two shades priced 10 and 15 and no priced theme, the total is 25; with a
        // priced theme, the theme price replaces the sum, whatever the shades cost.
        if (this.theme.isPresent() && this.configuration.themeInstance().hasThemeWithPrice()) {
            // Use shared price defined by the theme.
            totalPrice = this.configuration.prices().themes().price(this.theme.get());
        } else {
            // Use the prices of the components that are used.
            totalPrice = BigDecimal.ZERO;
            for (Shade shade : this.shades) {
                totalPrice = totalPrice.add(this.configuration.prices().parts().price(shade));
            }
        }

        return totalPrice;
    }

    public String totalPrice(Usage textType) {
        switch (textType) {
            case EMAIL:
                // In EMAIL the line is blanked only when prices are hidden and a theme price is in
                // use; otherwise it continues even if the base class hides prices. CART and other
                // usages blank it whenever the base class hides prices.
                if ((!super.displayPriceInternal()) && (this.isUsingTheme())) {
                    // This allows to hide the title when the price is
                    // hidden and we are printing using a theme price.
                    return "";
                }
                break;

            case CART:
            default:
                if (!super.displayPriceInternal()) {
                    return "";
                }
                break;
        }

        BigDecimal totalPrice = this.totalPrice();
        // Show nothing if there is no price.
        if (totalPrice.compareTo(BigDecimal.ZERO) == 0) {
            return "";
        }

        String totalPriceAsString = Model.instance().priceAsStringWithMoneySymbol(this.catalog(), totalPrice);

        switch (textType) {
            case EMAIL:
                // EMAIL prefixes the bold base-price label and ends the line with two line breaks.
                return new StringBuilder(Model.instance().formatText(FormatType.BOLD_EMAIL, Model.instance().text(Strings.RECAP_BASE_PRICE)))
                        .append(" ").append(totalPriceAsString).append("<br/><br/>")
                        .toString();

            case CART:
            default:
                return totalPriceAsString;
        }
    }

    private boolean isUsingTheme() {
        // The theme must be present and flagged to use its price; both the title and the EMAIL
        // blanking rule depend on this.
        return this.theme.isPresent() && this.theme.get().useThemePrice();
    }

    @Override
    protected boolean equalsInternal(_ConfigurationViewItem otherViewAsConfig) {
        ConfigurationViewShadeHeader otherView = (ConfigurationViewShadeHeader) otherViewAsConfig;

        if (!CommonUtils.objectsEqual(this.shades, otherView.shades)) {
            return false;
        }

        if (!CommonUtils.objectsEqual(this.theme, otherView.theme)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the base class hash with the shade list and the theme, which are the two fields
        // that equalsInternal compares.
        return CommonUtils.combineHash(
                CommonUtils.combineHash(
                        super.hashCode(), this.shades),
                this.theme);
    }

    @Override
    protected int compareToInternal(_ConfigurationViewItem otherViewAsConfig) {
        // Any two headers compare as equal at this level.
        return 0;
    }
}
