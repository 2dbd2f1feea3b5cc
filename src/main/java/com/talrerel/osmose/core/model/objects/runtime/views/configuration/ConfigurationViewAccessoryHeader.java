/*
 * Header item for the accessories section of a configuration view. The assembly theme is read in
 * the constructor. totalPrice either prices the theme as a whole or sums the accessory part
 * prices. title builds a heading that depends on the usage passed in: an h3 block for email, the
 * theme name for the cart, a plain label otherwise. Equality and hashing cover the accessory list
 * and the theme, while ordering treats every accessory header as equal.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.util.CommonUtils;

import java.math.BigDecimal;
import java.util.List;

public class ConfigurationViewAccessoryHeader extends _ConfigurationViewItem {
  /**
   * Read once in the constructor; totalPrice, however, asks the configuration for
   * hasThemeWithPrice at call time.
   */
  private final com.google.common.base.Optional<AssemblyTheme> theme;
  private final List<Accessory> accessories;

  public ConfigurationViewAccessoryHeader(
      final _ConfigurationViewUsage usage, final Configuration configuration,
      final List<Accessory> accessories) {
    super(_ConfigurationViewType.ACCESSORY_HEADER, usage, configuration);
    theme = configuration.assemblyThemeInstance().theme();
    this.accessories = accessories;
  }

  public String totalPrice() {
    // An empty string is returned when price details are hidden globally or this item is not meant
    // to show prices.
    if (ModelConfiguration.hidePriceDetails || !displayPriceInternal()) return "";
    BigDecimal price;
    // A priced theme replaces the accessory sum; without one, accessories priced 10 and 5 give 15.
    if (theme.isPresent() && configuration.assemblyThemeInstance().hasThemeWithPrice()) {
      price = configuration.prices().themes().price(theme.get());
    } else {
      price = BigDecimal.ZERO;
      for (final Accessory accessory : accessories) {
        price = price.add(configuration.prices().parts().price(accessory));
      }
    }
    // compareTo ignores scale, so both 0 and 0.00 count as zero and give an empty string instead
    // of a zero price.
    if (price.compareTo(BigDecimal.ZERO) == 0) return "";
    return Model.instance().priceAsStringWithMoneySymbol(catalog(), price);
  }

  public String title(final Usage usage) {
    final StringBuilder result = new StringBuilder(30);
    switch (usage) {
      case EMAIL:
        result.append("<h3>");
        // The theme branch depends on useThemePrice, which differs from the hasThemeWithPrice test
        // used for pricing.
        if (isUsingTheme()) {
          // A null or empty theme name falls back to the bare theme label, without the " : "
          // suffix.
          if (theme.get().name() != null && !theme.get().name().isEmpty()) {
            result.append(
                Model.instance()
                    .text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
            );
            result.append(" : ").append(theme.get().name());
          } else {
            result.append(
                Model.instance()
                    .text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
            );
          }
        } else {
          result.append(
              Model.instance()
                  .text(Strings.RECAP_ACCESSORY_HEADER)
          );
        }
        result.append("</h3>");
        break;
      case CART:
        // For the cart the theme name replaces the label entirely, rather than following it as in
        // the email case.
        if (isUsingTheme()) {
          if (theme.get().name() != null
              && !theme.get().name().isEmpty()) {
            result.append(theme.get().name());
          } else {
            result.append(
                Model.instance()
                    .text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
            );
          }
        } else {
          result.append(
              Model.instance()
                  .text(Strings.RECAP_ACCESSORY_HEADER)
          );
        }
        break;
      default:
        if (isUsingTheme()) {
          result.append(
              Model.instance()
                  .text(Strings.RECAP_ASSEMBLY_THEME_HEADER)
          );
        } else {
          result.append(
              Model.instance()
                  .text(Strings.RECAP_ACCESSORY_HEADER)
          );
        }
        break;
    }
    return result.toString();
  }

  private boolean isUsingTheme() {
    return theme.isPresent() && theme.get().useThemePrice();
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    // The cast assumes the other item is also an accessory header; any other class throws
    // ClassCastException.
    final ConfigurationViewAccessoryHeader otherItem = (ConfigurationViewAccessoryHeader)other;
    if (!CommonUtils.objectsEqual(accessories, otherItem.accessories)) return false;
    return CommonUtils.objectsEqual(theme, otherItem.theme);
  }

  @Override
  public int hashCode() {
    return CommonUtils.combineHash(
        CommonUtils.combineHash(
            super.hashCode(),
            accessories
        ),
        theme
    );
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem other) {
    // Every accessory header ranks equal to any other in ordering.
    return 0;
  }
}
