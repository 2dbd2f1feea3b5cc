package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Furniture price and ecotax, with static forms usable without a configuration.
 */
public final class FurniturePrices implements Serializable {
    private final  ConfigurationPrices configPrice;

    public FurniturePrices(ConfigurationPrices aConfigPrice) {
        this.configPrice = aConfigPrice;
    }

    public final BigDecimal price() {
        return price(Optional.c(this.configPrice.configuration.furniture()));
    }

    public static BigDecimal price(Optional<Furniture> furnitureOptional) {
        if (furnitureOptional.b() && ((Furniture)furnitureOptional.c()).displayPrice()) {
            Optional<Configuration> furnitureConfigurationOptional = Optional.c(((Furniture)furnitureOptional.c()).configuration());
            // When the furniture's own configuration ignores item prices, the price is that
            // configuration's total, ecotax excluded.
            if (furnitureConfigurationOptional.b() && ((Configuration)furnitureConfigurationOptional.c()).ignoreItemsPrices(Optional.e())) {
                return ((Configuration)furnitureConfigurationOptional.c()).prices().total();
            }
            else {
                Optional<BigDecimal> rawPrice = ((Furniture)furnitureOptional.c()).rawPrice(true);
                BigDecimal rawEcotax = BigDecimal.ZERO;
                // In TO_INCLUDE mode the ecotax is added to the price, and a missing raw price
                // yields the ecotax alone.
                if (Model.ecotaxMode().equals(EcotaxMode.TO_INCLUDE)) {
                    rawEcotax = ecotax(furnitureOptional);
                }

                // Example: raw 100, coefficient 1.2, ecotax 5 gives 125.
                return rawPrice.b() ? ((BigDecimal)rawPrice.c()).multiply(Model.instance().correctedPriceCoefficient(((Furniture)furnitureOptional.c()).catalog())).add(rawEcotax) : rawEcotax;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }

    public final String priceAsString() {
        return priceAsString(this.configPrice.configuration.furniture());
    }

    public static String priceAsString(Furniture furniture) {
        // Optional.b is the present-value factory, so a null furniture is not accepted here.
        BigDecimal furniturePrice = price(Optional.b(furniture));
        if (furniturePrice.compareTo(BigDecimal.ZERO) <= 0) {
            return "";
        } else {
            return Model.instance().priceAsStringWithMoneySymbol(furniture.catalog(), furniturePrice);
        }
    }

    public final BigDecimal ecotax() {
        return ecotax(Optional.c(this.configPrice.configuration.furniture()));
    }

    public static BigDecimal ecotax(Optional<Furniture> furnitureOptional) {
        // Hidden prices give zero ecotax; a missing ecotax value also counts as zero.
        return furnitureOptional.b() && ((Furniture)furnitureOptional.c()).displayPrice() ? (BigDecimal)((Furniture)furnitureOptional.c()).rawEcotax(true).a(BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    public final String ecotaxAsString() {
        return ecotaxAsString(Optional.c(this.configPrice.configuration.furniture()));
    }

    public static String ecotaxAsString(Optional<Furniture> furnitureOptional) {
        if (furnitureOptional == null || !furnitureOptional.b()) {
            return "";
        } else {
            // Unlike priceAsString, a zero ecotax is still formatted.
            return Model.instance().ecotaxAsStringWithMoneySymbol(((Furniture)furnitureOptional.c()).catalog(), ecotax(furnitureOptional));
        }
    }
}
