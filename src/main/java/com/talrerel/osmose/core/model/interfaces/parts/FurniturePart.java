/*
 * Declares a catalog part of a furniture: its identity, its composition relationship through
 * PartInstance, descriptive texts, categories and visibility, and prices in several forms, with
 * the raw price taking an ecotax flag. A part is bound to a Configuration through linkTo and read
 * back through configuration(). Parts are comparable, so collections of them can be sorted.
 */
package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;

import java.math.BigDecimal;
import java.util.List;

public interface FurniturePart extends TypedDataable, PhotoableSingle, Comparable<FurniturePart> {

    long id();

    long catalogId();

    List<String> categories();

    PartInstance relationship();

    <T extends BaseTarget> Optional<T> parentTarget();

    String reference();

    Optional<String> subtitle();

    String name();

    ModelType partType();

    String description();

    String rawReference();

    Optional<String> family();

    boolean isUserVisible();

    Optional<BigDecimal> rawPrice(boolean ecotax);

    String priceAsStringForList();

    BigDecimal priceForList();

    BigDecimal priceForPreparation();

    Optional<BigDecimal> rawEcotax();

    boolean hasPrice();

    void linkTo(final Configuration configuration);

    Configuration configuration();

    BigDecimal price();
}
