/*
 * Declares the contract for objects that hold and position targets, kept apart by ModifiableType
 * into accessories and shades. Targets of a type can be fetched all together, filtered by category
 * names, or as the overridable subset. Each type also maps its targets by long key and may name a
 * container id. The parent id, optional parent location and level place the object within an
 * assembly.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.Map;

/*
 * Base interface for all objects that can contain and position elements.
 */
public interface Modifiable {

    String rawReference();

    Catalog catalog();

    <T extends BaseTarget> Collection<T> allTargets(final ModifiableType type);

    <T extends BaseTarget> Collection<T> filteredTargets(final ModifiableType type, final String... categories);

    <T extends BaseTarget> Collection<T> overridableTargets(final ModifiableType type, final String... categories);

    enum ModifiableType {
        ACCESSORIES, SHADES
    }

    Pair<String, Long> getFileableInfo();

    Map<Long, ? super BaseTarget> targets(ModifiableType type);

    Optional<Long> containerId(ModifiableType type);

    long idAsParent();

    Optional<AssemblyLocation> parentLocation();

    long level();
}
