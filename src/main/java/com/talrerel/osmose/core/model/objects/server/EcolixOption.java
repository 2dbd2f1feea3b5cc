/*
 * EcolixOption is an option entry tied to a theme id, with an optional reference, price and
 * ecotax. Values are fixed at construction, and the getters are final, so subclasses cannot change
 * what they return.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;

public class EcolixOption implements Serializable {
    /** Theme identifier. */
    private final long themeId;
    /** Reference. */
    private final Optional<String> reference;
    /** Price. */
    private final Optional<BigDecimal> price;
    /** Ecotax. */
    private final Optional<BigDecimal> ecotax;

    public EcolixOption(
            long themeId,
            Optional<String> reference,
            Optional<BigDecimal> price,
            Optional<BigDecimal> ecotax
    ) {
        // The Optionals are stored exactly as passed. A null given here reaches callers of the
        // getters as null, not as absent.
        this.themeId = themeId;
        this.reference = reference;
        this.price = price;
        this.ecotax = ecotax;
    }

    /** @see #themeId */
    public final long themeId() {
        return this.themeId;
    }

    /** @see #reference */
    public final Optional<String> reference() {
        return this.reference;
    }

    /** @see #price */
    public final Optional<BigDecimal> price() {
        return this.price;
    }

    /** @see #ecotax */
    public final Optional<BigDecimal> ecotax() {
        return this.ecotax;
    }
}
