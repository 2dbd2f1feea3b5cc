/*
 * Computes the accessories to add to one configuration (universe) from those of another (source),
 * one tree level per pass. defaultAccessories pairs each given accessory with its own relationship
 * id, copies shade preferences from source accessories on the same target, and hands off to
 * defaultAccessoriesInternal. For each parent, that method moves the source's children onto
 * matching free locations, can place leftovers on the best compatible location, and fills the
 * remaining locations through the factory. Every accessory created is stored as displayed in the
 * universe and becomes a parent in a recursive pass.
 */
package com.talrerel.osmose.core.model.utils;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.function.BiFunction;
import com.talrerel.osmose.core.function.QuintFunction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AccessoryUtils {

    private AccessoryUtils() {}

    /**
     * accessoryFactory builds a default accessory for a location, accessoryCanReplace can refuse
     * to move an unmatched accessory, and onAccessoriesAdded is told of each batch; the internal
     * method checks each of the three for null before use.
     */
    public static List<Accessory> defaultAccessories(
        Configuration source,
        Configuration universe,
        Collection<Accessory> accessories,
        boolean onlyIfEmpty,
        QuintFunction<Configuration, Long, Optional<Long>, PartInstance.PartLocation, PartInstance.PartCompatibility, Optional<Accessory>> accessoryFactory,
        BiFunction<Long, PartInstance, Boolean> accessoryCanReplace,
        BiConsumer<List<Accessory>, Catalog> onAccessoriesAdded
    ) {
        Collection<Pair<Accessory, Long>> accessoryPairList = Lists.newArrayListWithCapacity(accessories.size());

        for (final Accessory accessory : accessories) {
            // The second value is the id under which children are looked up in the source; at the
            // top level it is the accessory's own id.
            accessoryPairList.add(new Pair<>(accessory, accessory.relationship().id()));

            // Every source accessory under the same parent with the same compatibility target
            // passes its shade preferences on, one after another.
            for (final Accessory existingAccessory : source.accessoriesOnParent(accessory.relationship().location().parentId)) {
                if (existingAccessory.relationship().compatibility().targetId == accessory.relationship().compatibility().targetId) {
                    accessory.copyShadePreferencesFrom(existingAccessory);
                }
            }
        }

        // The approximate-matching flag is read once here and passed unchanged through every
        // recursive pass.
        return defaultAccessoriesInternal(
            source,
            universe,
            accessoryPairList,
            onlyIfEmpty,
            Model.controller().enableApproximativeAccessoryMatching(),
            accessoryFactory,
            accessoryCanReplace,
            onAccessoriesAdded
        );
    }

    private static List<Accessory> defaultAccessoriesInternal(
        Configuration source,
        Configuration universe,
        Collection<Pair<Accessory, Long>> accessories,
        boolean onlyIfEmpty,
        boolean approximativeAccessoryMatching,
        QuintFunction<Configuration, Long, Optional<Long>, PartInstance.PartLocation, PartInstance.PartCompatibility, Optional<Accessory>> accessoryFactory,
        BiFunction<Long, PartInstance, Boolean> accessoryCanReplace,
        BiConsumer<List<Accessory>, Catalog> onAccessoriesAdded
    ) {
        // Each pair holds a new accessory and the source id whose children the next pass should
        // rebuild under it.
        final List<Pair<Accessory, Long>> modifiedAccessories = Lists.newArrayList();

        // When the universe's accessories are not configurable, nothing is returned and no
        // recursion happens.
        if (!universe.furniture().accessoryConfig().isConfigurable) {
            return Lists.newArrayList();
        }

        // The set is reused for every parent and cleared at the start of each iteration.
        final Set<Accessory> unmatched = Sets.newHashSet();

        for (final Pair<Accessory, Long> accessoryIdPair : accessories) {
            unmatched.clear();

            final Accessory accessory = accessoryIdPair.first;
            // For copied accessories this is the source accessory's id, so children are read from
            // the source tree while being placed under the copy.
            final long selectedAccessoryId = accessoryIdPair.second;

            // Locations are keyed by id and removed once filled, so each location receives at most
            // one accessory per parent.
            final Map<Long, AssemblyLocation> possibleTargets = Maps.newHashMap();
            for (final AssemblyLocation possibleTarget : accessory.<AssemblyLocation>allTargets(Modifiable.ModifiableType.ACCESSORIES)) {
                possibleTargets.put(possibleTarget.id(), possibleTarget);
            }

            // With onlyIfEmpty, no source accessories are carried over and only the factory step
            // fills locations.
            if (!onlyIfEmpty) {
                for (final Accessory sourceAccessory : source.accessoriesOnParent(selectedAccessoryId)) {
                    final long targetId = sourceAccessory.relationship().compatibility().targetId;

                    // An exact match keeps the source's targets but takes the parent's level plus
                    // one, the parent's id and the universe's assembly id; a parent at level 1
                    // gives children at level 2.
                    if (possibleTargets.containsKey(targetId)) {
                        final Accessory copiedAccessory = sourceAccessory.copy(PartInstance.from(Optional.absent(), new PartInstance.PartLocation(
                            accessory.relationship().location().level + 1L,
                            accessory.relationship().id(),
                            sourceAccessory.relationship().location().targets
                        ), new PartInstance.PartCompatibility(
                            universe.furniture().assemblyId().get(),
                            targetId
                        )));

                        possibleTargets.remove(targetId);
                        copiedAccessory.copyShadePreferencesFrom(sourceAccessory);
                        modifiedAccessories.add(new Pair<>(copiedAccessory, sourceAccessory.relationship().id()));
                        continue;
                    }

                    // Children whose target is not free here go to the approximate pass, and are
                    // dropped when approximate matching is off.
                    unmatched.add(sourceAccessory);
                }

                if (approximativeAccessoryMatching) {
                    for (final Accessory unmatchedAccessory : unmatched) {
                        // possibleTargets.values() is a live view, so locations taken by earlier
                        // unmatched accessories are no longer offered; only the first returned
                        // location is used.
                        final List<AssemblyLocation> matchingLocations = unmatchedAccessory.bestCompatibleLocations(
                            possibleTargets.values(),
                            unmatchedAccessory.parentTarget(),
                            approximativeAccessoryMatching
                        );

                        if (!matchingLocations.isEmpty()) {
                            final AssemblyLocation firstCompatibleLocation = matchingLocations.get(0);
                            final PartInstance targetPart = PartInstance.from(
                                Optional.absent(),
                                new PartInstance.PartLocation(
                                    accessory.relationship().location().level + 1L,
                                    accessory.relationship().id(),
                                    PartInstance.PartTarget.fromAsList(
                                        accessory.hasIncrementalAnchorId(),
                                        firstCompatibleLocation.internalId()
                                    )
                                ), new PartInstance.PartCompatibility(
                                    universe.furniture().assemblyId().get(),
                                    firstCompatibleLocation.id()
                                )
                            );
                            // A null callback accepts every move; when the callback refuses, the
                            // location stays free for the factory step.
                            if (accessoryCanReplace == null || accessoryCanReplace.apply(unmatchedAccessory.id(), targetPart)) {
                                final Accessory copiedAccessory = unmatchedAccessory.copy(targetPart);
                                possibleTargets.remove(firstCompatibleLocation.id());
                                copiedAccessory.copyShadePreferencesFrom(unmatchedAccessory);
                                modifiedAccessories.add(new Pair<>(copiedAccessory, unmatchedAccessory.relationship().id()));
                            }
                        }
                    }
                }
            }

            // Each still-free location for which the universe theme names an item is offered to
            // the factory, which may return absent to skip it. The new accessory is paired with
            // its own id for the next pass.
            if (accessoryFactory != null) {
                for (final AssemblyLocation remainingLocation : possibleTargets.values()) {
                    final Optional<Long> optDefaultId = universe.assemblyThemeInstance().itemIdOnTarget(remainingLocation.id());
                    if (optDefaultId.isPresent()) {
                        final Optional<Accessory> accessoryMaybe = accessoryFactory.apply(
                            universe,
                            optDefaultId.get(),
                            Optional.absent(),
                            new PartInstance.PartLocation(
                                accessory.relationship().location().level + 1L,
                                accessory.relationship().id(),
                                PartInstance.PartTarget.fromAsList(
                                    remainingLocation.internalId(),
                                    Optional.absent()
                                )
                            ), new PartInstance.PartCompatibility(
                                universe.furniture().assemblyId().get(),
                                remainingLocation.id()
                            )
                        );

                        if (accessoryMaybe.isPresent()) {
                            modifiedAccessories.add(new Pair<>(accessoryMaybe.get(), accessoryMaybe.get().relationship().id()));
                        }
                    }
                }
            }
        }

        // Everything built in this pass is stored as displayed in the universe before the callback
        // and the recursion run.
        final List<Accessory> result = Lists.newArrayListWithCapacity(modifiedAccessories.size());
        for (final Pair<Accessory, Long> modifiedAccessoryIdPair : modifiedAccessories) {
            result.add(modifiedAccessoryIdPair.first);
            universe.storeDisplayedAccessory(modifiedAccessoryIdPair.first);
        }

        // Recursion ends at the first pass that creates nothing; results from deeper levels are
        // appended after this level's.
        if (!modifiedAccessories.isEmpty()) {
            if (onAccessoriesAdded != null) {
                onAccessoriesAdded.accept(result, source.furniture().catalog());
            }

            result.addAll(
                defaultAccessoriesInternal(
                    source,
                    universe,
                    modifiedAccessories,
                    onlyIfEmpty,
                    approximativeAccessoryMatching,
                    accessoryFactory,
                    accessoryCanReplace,
                    onAccessoriesAdded
                )
            );
        }

        return result;
    }
}
