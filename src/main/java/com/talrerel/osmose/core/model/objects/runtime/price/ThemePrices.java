package com.talrerel.osmose.core.model.objects.runtime.price;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static java.math.BigDecimal.ZERO;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.Theme;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Store theme prices.
 */
public final class ThemePrices implements Serializable {
  private final ConfigurationPrices configPrice;

  /**
   * Constructor.
   *
   * @param configPrice {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}
   * price.
   */
  public ThemePrices(final ConfigurationPrices configPrice) {
    this.configPrice = configPrice;
  }

  /**
   * As {@link #priceForList(BaseTheme)}, but returns Optional.absent() if the configuration's
   * overriders have no linked price for the Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in BigDecimal or Optional.absent()
   */
  public final Optional<BigDecimal> overridenPrice(final Theme theme) {
    // The overrider check only decides presence; the value returned is still the normal list
    // price.
    return this.configPrice.configuration.overriders().linkedPrice(theme).isPresent() ? of(
        this.priceForList(theme))
           : absent();
  }

  /**
   * Get price of provided Theme, or zero if item prices are ignored.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in BigDecimal
   */
  public final BigDecimal price(final BaseTheme theme) {
    // Passes absent, so this checks ignored prices for the configuration as a whole rather than
    // for one part type.
    return this.configPrice.configuration.ignoreItemsPrices(absent()) ? ZERO : this.priceForList(theme);
  }


  /**
   * Get price of provided Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in BigDecimal
   */
  public final BigDecimal priceForList(final BaseTheme<?> theme) {
    return this.priceForListInternal(theme, false, true);
  }


  /**
   * Get price of provided Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in BigDecimal
   */
  public final BigDecimal priceForPreparation(final BaseTheme<?> theme) {
    return this.priceForListInternal(theme, true, false);
  }

  /**
   * Preparation skips both the hide flag and the display check, and never adds ecotax; the list
   * path does both. With display price 100, coeff 1.1 and ecotax 5 in include mode, the list price
   * is 115.
   */
  private BigDecimal priceForListInternal(
      final BaseTheme<?> theme, final boolean usePriceForPreparation, final boolean subtractEcotax) {
    BigDecimal amount = ZERO;
    if (usePriceForPreparation ||
        !(ModelConfiguration.hidePriceDetails || !this.configPrice.configuration.displayPrice(true))) {
      final Optional<BigDecimal> priceOptional = theme.displayPrice();
      // Computed before the price check, so a theme without a price can still come out as its
      // ecotax alone.
      final BigDecimal ecotax = this.ecotax(theme);
      if (priceOptional.isPresent()) {
        amount = priceOptional.get().multiply(
            Model.instance().correctedPriceCoefficient(this.configPrice.catalog()));
      }
      if (subtractEcotax && ecotax.compareTo(ZERO) != 0 &&
          Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
        amount = amount.add(ecotax);
      }
    }
    return amount;
  }

  /**
   * Get ecotax of provided Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Ecotax in BigDecimal, zero if the Theme has none.
   */
  public final BigDecimal ecotax(final BaseTheme<?> theme) {
    return theme.rawEcotax().or(ZERO);
  }

  /**
   * Get price of provided Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in String
   */
  public final String priceAsString(final BaseTheme theme) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(),
        this.price(theme));
  }


  /**
   * Get list price of provided Theme.
   *
   * @param theme Desired {@link BaseTheme}
   * @return Price in String
   */
  public final String priceAsStringForList(final BaseTheme theme) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(),
        this.priceForList(theme));
  }
}
