/*
 * Describes an item that can carry options inside a configuration. It may sit under a Modifiable
 * parent, links to a furniture and a catalog, and exposes its zones, shades, option manager and
 * optional theme, variant and parametric data. The option item id can be read and also written, so
 * callers can attach one or clear it by passing an absent value.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Optionable {

    Optional<? extends Modifiable> parentItem();

    Catalog catalog();

    Furniture linkedFurniture();

    Set<Optionable> optionablesInConfig();

    ModelType optionableType();

    String reference();

    Optional<String> categoriesAsString();

    boolean isInConfiguration();

    Collection<Zone> zones();

    OptionManager optionManager();

    List<Shade> shadesOnItem();

    Optional<ThemeInstance> themeInstance();

    Optional<FurnitureVariant> furnitureVariant();

    Optional<ParametricInformation> parametricInformation();

    Optional<Long> optionItemId();
    void setOptionItemId(Optional<Long> newOptionId);
}
