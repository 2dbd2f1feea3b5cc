/*
 * Derives shades for a configuration from its theme and from shade choices remembered on
 * accessories. shadeToReapply copies the universe's shades whose ids match a newly added
 * accessory's per-zone preferences and re-parents them to that accessory. defaultShades walks the
 * structure's shade zones and then every accessory's zones, picking a shade id per zone and
 * building the part it would sit on. defaultShadeIds reduces that result to its distinct ids.
 */
package com.talrerel.osmose.core.model.utils;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Set;

public final class ShadeUtils {

    private ShadeUtils() {}

    /**
     * Try to re-apply shades when adding an accessory.
     */

    public static List<Shade> shadeToReapply(
        final Configuration universe,
        final Accessory accessory
    ) {

        final List<Shade> shadeToAdd = Lists.newArrayList();

        // For each zone with a stored preference, every universe shade with that id is copied, so
        // one preference can give several copies. Each copy takes the accessory's level and id as
        // its location but keeps the shade's own targets and compatibility.
        for (final Zone zone : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
            final Optional<Long> previousShadeId = accessory.shadePreferenceOnZone(zone.id());
            if (previousShadeId.isPresent()) {
                for (final Shade shade : universe.shades().values()) {
                    if (shade.id() == previousShadeId.get()) {
                        shadeToAdd.add(
                            shade.copy(
                                PartInstance.from(
                                    Optional.absent(),
                                    new PartInstance.PartLocation(
                                        /* level */
                                        accessory.relationship().location().level,
                                        /* parentId */
                                        accessory.relationship().id(),
                                        /* targets */
                                        shade.relationship().location().targets
                                    ), new PartInstance.PartCompatibility(
                                        /* containerId */
                                        shade.relationship().compatibility().containerId,
                                        /* targetId */
                                        shade.relationship().compatibility().targetId
                                    )
                                )
                            )
                        );
                    }
                }
            }
        }

        return shadeToAdd;
    }

    /**
     * This method computes the default shades for the configuration
     *
     * @param configuration      configuration to set default shade
     * @param onlyIfBaseIsViable if true, the shade preferences of the accessories are used before the theme
     * @param onlyIfEmpty        if true, shades already set with the same id are not returned
     * @return Default shades, as parts with their shade ids
     */
    public static List<Pair<PartInstance, Long>> defaultShades(
        final Configuration configuration, final boolean onlyIfBaseIsViable, final boolean onlyIfEmpty
    ) {

        final List<Pair<PartInstance, Long>> defaultShades = Lists.newArrayList();
        final ThemeInstance theme = configuration.themeInstance();

        // Nothing is returned when shades are not configurable or the furniture has no dressing
        // id.
        if (!configuration.furniture().shadeConfig().isConfigurable || !configuration.furniture().getDressingId().isPresent()) {
            return defaultShades;
        }

        /*
         * ASSEMBLY
         */
        final long dressingId = configuration.furniture().getDressingId().get();

        /* empty model ? */
        if (configuration.structure() != null) {
            // Structure zones are placed at level 0 with parent id -1, get targets from the zone's
            // materials, and take their shade from the theme alone.
            for (final Zone shadesTarget : configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                final Optional<Long> shadeId = theme.itemIdOnTarget(shadesTarget.id());

                if (shadeId.isPresent()) {
                    final PartInstance part = PartInstance.from(
                        Optional.absent(),
                        new PartInstance.PartLocation(
                            0L,
                            -1L,
                            PartInstance.PartTarget.from(shadesTarget.materialIds())
                        ), new PartInstance.PartCompatibility(
                            /* container */
                            dressingId,
                            /* target */
                            shadesTarget.id()
                        )
                    );

                    // The built part is the lookup key into the existing shades. With onlyIfEmpty,
                    // a zone already holding the same id is skipped but a different one is still
                    // returned: existing 5 with theme 5 is skipped, existing 5 with theme 7 is
                    // returned.
                    final Shade existingShade = configuration.shades().get(part);
                    final boolean canAdd = !onlyIfEmpty || existingShade == null || existingShade.id() != shadeId.get();
                    if (canAdd) {
                        defaultShades.add(new Pair<>(part, shadeId.get()));
                    }
                }
            }
        }

        /*
         * Accessories
         */
        for (final Accessory accessory : configuration.accessories().values()) {
            for (final Zone shadesTarget : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                Optional<Long> shadeId = Optional.absent();

                // The accessory's preference is tried first only when onlyIfBaseIsViable is set;
                // the theme is the fallback, and a zone with neither is skipped.
                if (onlyIfBaseIsViable) {
                    shadeId = accessory.shadePreferenceOnZone(shadesTarget.id());
                }

                if (!shadeId.isPresent()) {
                    shadeId = theme.itemIdOnTarget(shadesTarget.id());
                }

                if (shadeId.isPresent()) {
                    // Accessory zones use the accessory's own level, not level plus one, with its
                    // id as parent and the same dressing container as the structure.
                    final PartInstance part = PartInstance.from(
                        Optional.absent(),
                        new PartInstance.PartLocation(
                            accessory.relationship().location().level,
                            accessory.relationship().id(),
                            PartInstance.PartTarget.from(shadesTarget.materialIds())
                        ), new PartInstance.PartCompatibility(
                            /* container */
                            dressingId,
                            /* target */
                            shadesTarget.id()
                        )
                    );

                    final Shade existingShade = configuration.shades().get(part);
                    final boolean canAdd = !onlyIfEmpty || existingShade == null || existingShade.id() != shadeId.get();
                    if (canAdd) {
                        defaultShades.add(new Pair<>(part, shadeId.get()));
                    }
                }
            }
        }

        return defaultShades;
    }

    /**
     * This method is equivalent to defaultShades but only the ids are returned
     *
     * @param configuration      configuration to set default shade
     * @param onlyIfBaseIsViable if true, the shade preferences of the accessories are used before the theme
     * @param onlyIfEmpty        if true, shades already set with the same id are not returned
     * @return The ids of the default shades
     */
    public static Set<Long> defaultShadeIds(Configuration configuration, boolean onlyIfBaseIsViable, boolean onlyIfEmpty) {
        // Zones sharing a shade id give a single entry, and the part each shade would sit on is
        // dropped.
        final List<Pair<PartInstance, Long>> shades = defaultShades(configuration, onlyIfBaseIsViable, onlyIfEmpty);
        final Set<Long> shadeSet = Sets.newHashSetWithExpectedSize(shades.size());

        for (final Pair<PartInstance, Long> shadePair : shades) {
            shadeSet.add(shadePair.second);
        }

        return shadeSet;
    }
}
