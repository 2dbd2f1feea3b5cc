/*
 * Computes the price and ecotax of a furniture, either for the owning configuration's furniture
 * or, through the static methods, for any furniture. For a furniture that shows prices, the price
 * is its own configuration's total when that configuration ignores item prices. Otherwise it is
 * the raw price scaled by the catalog coefficient, plus the ecotax when ecotax is to be included.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.math.BigDecimal;

public final class FurniturePrices implements Serializable {
    private final  ConfigurationPrices configPrice;

    public FurniturePrices(ConfigurationPrices aConfigPrice) {
        this.configPrice = aConfigPrice;
    }

    public final BigDecimal price() {
        return price(Optional.fromNullable(this.configPrice.configuration.furniture()));
    }

    public static BigDecimal price(Optional<Furniture> furnitureOptional) {
        // A missing furniture, or one that hides its price, costs zero.
        if (furnitureOptional.isPresent() && ((Furniture)furnitureOptional.get()).displayPrice()) {
            Optional<Configuration> furnitureConfigurationOptional = Optional.fromNullable(((Furniture)furnitureOptional.get()).configuration());
            if (furnitureConfigurationOptional.isPresent() && ((Configuration)furnitureConfigurationOptional.get()).ignoreItemsPrices(Optional.absent())) {
                return ((Configuration)furnitureConfigurationOptional.get()).prices().total();
            }
            else {
                Optional<BigDecimal> rawPrice = ((Furniture)furnitureOptional.get()).rawPrice(true);
                BigDecimal rawEcotax = BigDecimal.ZERO;
                if (Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
                    rawEcotax = ecotax(furnitureOptional);
                }

                // Example: a raw price of 100, a coefficient of 1.2 and an ecotax of 5 in
                // TO_INCLUDE mode give 125; with no raw price, only the ecotax (or zero) is
                // returned.
                return rawPrice.isPresent() ? ((BigDecimal)rawPrice.get()).multiply(Model.instance().correctedPriceCoefficient(((Furniture)furnitureOptional.get()).catalog())).add(rawEcotax) : rawEcotax;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

    public final String priceAsString() {
        return priceAsString(this.configPrice.configuration.furniture());
    }

    public static String priceAsString(Furniture furniture) {
        // A null furniture gives a zero price, so an empty string is returned.
        BigDecimal furniturePrice = price(Optional.fromNullable(furniture));
        if (furniturePrice.compareTo(BigDecimal.ZERO) <= 0) {
            return "";
        } else {
            return Model.instance().priceAsStringWithMoneySymbol(furniture.catalog(), furniturePrice);
        }
    }

    public final BigDecimal ecotax() {
        return ecotax(Optional.fromNullable(this.configPrice.configuration.furniture()));
    }

    public static BigDecimal ecotax(Optional<Furniture> furnitureOptional) {
        // Zero when the furniture is missing, hides its price, or has no raw ecotax.
        return furnitureOptional.isPresent() && ((Furniture)furnitureOptional.get()).displayPrice() ? (BigDecimal)((Furniture)furnitureOptional.get()).rawEcotax(true).or(BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    public final String ecotaxAsString() {
        return ecotaxAsString(Optional.fromNullable(this.configPrice.configuration.furniture()));
    }

    public static String ecotaxAsString(Optional<Furniture> furnitureOptional) {
        // A null Optional is accepted and treated as absent; unlike priceAsString, a zero ecotax
        // is still formatted.
        if (furnitureOptional == null || !furnitureOptional.isPresent()) {
            return "";
        } else {
            return Model.instance().ecotaxAsStringWithMoneySymbol(((Furniture)furnitureOptional.get()).catalog(), ecotax(furnitureOptional));
        }
    }
}
