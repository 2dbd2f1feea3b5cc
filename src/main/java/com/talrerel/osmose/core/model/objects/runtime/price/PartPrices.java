package com.talrerel.osmose.core.model.objects.runtime.price;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static java.math.BigDecimal.ZERO;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.Option;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Store furniture part prices.
 */
public final class PartPrices implements Serializable {
  private final ConfigurationPrices configPrice;

  /**
   * Constructor.
   *
   * @param configPrice {@link com.talrerel.osmose.core.model.objects.runtime.Configuration}
   * price.
   */
  public PartPrices(final ConfigurationPrices configPrice) {
    this.configPrice = configPrice;
  }

  /**
   * Get FurniturePart price, using Catalog's current price coefficient.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in BigDecimal.
   */
  public final BigDecimal price(final FurniturePart part) {
    return this.priceInternal(part, false, true, true);
  }

  /**
   * Get FurniturePart price.
   * <br/>As {@link #price(FurniturePart)}, but without price coeff.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in BigDecimal.
   */
  public final BigDecimal priceNoCoeff(final FurniturePart part) {
    return this.priceInternal(part, false, true, false);
  }

  /**
   * Get FurniturePart price for lists, taken from the matching option when it has one.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in BigDecimal.
   */
  public final BigDecimal priceForList(final FurniturePart part) {
    return this.priceForListInternal(part, false);
  }

  /**
   * Get FurniturePart price for preparation, taken from the matching option when it has one,
   * even if prices are not displayed.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in BigDecimal.
   */
  public final BigDecimal priceForPreparation(final FurniturePart part) {
    return this.priceForListInternal(part, true);
  }

  /**
   * Shared by list and preparation pricing. A preparation call skips the configuration's display
   * check, and also forces the fallback part price to ignore display and ignore-prices rules while
   * leaving out shade units.
   */
  private BigDecimal priceForListInternal(final FurniturePart part, boolean preparation) {
    // The global hide flag wins over everything, including preparation, so both callers then get
    // zero.
    if (ModelConfiguration.hidePriceDetails) {
      return ZERO;
    }

    final Configuration configuration = part.configuration();
    BigDecimal amount = null;
    if (configuration != null && (preparation || configuration.displayPrice(true))) {
      final Optional<Option> optional =
          OptionManager.optionMatching(configuration, (BasePart) part, preparation);
      if (optional.isPresent()) {
        // An option with no price leaves amount null, which sends the call to the part-price
        // fallback below instead of returning zero.
        amount = optional.get().price(absent()).orNull();
        if (amount != null && Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
          BigDecimal ecotax = optional.get().ecotax(absent()).orNull();
          // The option's own ecotax is preferred; the part's ecotax is used only when the option
          // has none.
          amount = amount.add(ecotax == null ? this.ecotax(part) : ecotax);
        }
      }
    }
    // Fall back to the part's own price when no option price is available
    return amount == null ? this.priceInternal(part, preparation, !preparation, true) : amount;
  }

  /**
   * Get FurniturePart price as String.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in String.
   */
  public final String priceAsString(final FurniturePart part) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(),
        this.price(part));
  }

  /**
   * Get FurniturePart price as String.
   *
   * @param part Desired {@link FurniturePart}
   * @return Price in String.
   */
  public final String priceAsStringForList(final FurniturePart part) {
    return Model.instance().priceAsStringWithMoneySymbol(this.configPrice.catalog(),
        this.priceForList(part));
  }

  /**
   * Ecotax, in catalog's selected currency, for provided part.
   *
   * @param part Provided part.
   * @return Ecotax in BigDecimal, in catalog's selected currency, for provided part.
   */
  public final BigDecimal ecotax(final FurniturePart part) {
    // Ignored item prices also zero the ecotax, so price() never adds ecotax for such parts.
    if (this.configPrice.configuration.ignoreItemsPrices(Optional.of(part.partType()))) {
      return ZERO;
    }
    final Optional<BigDecimal> optional = part.rawEcotax();
    return optional.isPresent() && this.configPrice.configuration.displayPrice(true) ?
        optional.get() : ZERO;
  }

  /**
   * Ecotax, in catalog's selected currency, for provided part.
   *
   * @param part Provided part.
   * @return Ecotax in String, in catalog's selected currency, for provided part.
   */
  public final String ecotaxAsString(final FurniturePart part) {
    final BigDecimal ecotax = this.ecotax(part);
    return ecotax.compareTo(ZERO) <= 0 ? "" : Model.instance().ecotaxAsStringWithMoneySymbol(
        this.configPrice.catalog(),
        ecotax);
  }


  /**
   * force skips the display and ignore-prices check; includeUnits multiplies a shade price by its
   * unit count; includeCoeff applies the catalog coefficient. Ecotax is added before the unit
   * multiply, so with raw 10, coeff 1.2, ecotax 2 and 3 units a shade costs (12 + 2) x 3 = 42.
   */
  private BigDecimal priceInternal(
      final FurniturePart part, final boolean force, final boolean includeUnits,
      boolean includeCoeff) {
    if (!force && (!this.configPrice.configuration.displayPrice(true) ||
        this.configPrice.configuration.ignoreItemsPrices(Optional.of(part.partType())))) {
      return ZERO;
    }
    final Optional<BigDecimal> optional = part.rawPrice(true);
    BigDecimal amount =
        Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE) ? this.ecotax(part) : ZERO;
    if (optional.isPresent()) {
      BigDecimal ttcRawPrice = optional.get();
      ttcRawPrice = includeCoeff ? ttcRawPrice.multiply(Model.instance().correctedPriceCoefficient(this.configPrice.catalog())) : ttcRawPrice;
      amount = ttcRawPrice.add(amount);
      if (includeUnits && part.partType() == ModelType.shade) {
        final Optional<BigDecimal> numberOfUnitsOptional =
            ((Shade) part).numberOfUnitsForSurface();
        if (numberOfUnitsOptional.isPresent()) {
          amount = amount.multiply(numberOfUnitsOptional.get());
        }
      }
    }
    // Shades always pass through the configurables' adjustment, even when no raw price was found.
    return part.partType() == ModelType.shade
           ? this.configPrice.configurables().adjustPriceOf((Shade) part, amount) : amount;
  }

  /**
   * Get the number of units of provided Shade.
   *
   * @param shade       Provided Shade.
   * @param includePice If method should also return price details.<br/>If false, method will only
   *                    return the number of units.
   * @return Number of units, as String.
   */
  public final Optional<String> numberOfUnitsDetails(final Shade shade, boolean includePice) {
    // Price details are dropped whenever the shade's prices are ignored or hidden, whatever the
    // caller asked.
    includePice = includePice &&
        !this.configPrice.configuration.ignoreItemsPrices(Optional.of(shade.partType())) &&
            this.configPrice.configuration.displayPrice(true);

    if (shade.hasUnitDetails(true)) {
      // hasUnitDetails(true) is relied on to guarantee that both the unit count and the unit are
      // present here.
      final BigDecimal nbUnits = shade.numberOfUnitsForSurface().get();
      final StringBuilder stringBuilder = new StringBuilder(nbUnits.toPlainString());
      stringBuilder.append(" ").append(shade.unit().get());
      if (includePice) {
        stringBuilder.append(" : ").append(nbUnits.toPlainString()).append(" x ").append(
            Model.instance().priceAsStringWithMoneySymbol(
                this.configPrice.catalog(),
                this.priceInternal(shade, false, false, true)));
      }
      return of(stringBuilder.toString());
    }
    return absent();
  }
}
