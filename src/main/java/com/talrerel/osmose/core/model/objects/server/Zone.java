/*
 * Represents a target zone identified by the material ids it covers; matching, sorting order and
 * string output all build on that list. Static helpers convert the list to and from a
 * semicolon-joined string. filterOverridableTargets maps zone ids to part targets: with no
 * override it keeps all of a zone's materials, otherwise it keeps only the override targets whose
 * compatibility key names one of the zone's materials.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Zone extends BaseTarget {

    /**
     * Attributes
     */

    private final List<String> materialIds;

    public static final class ZoneTempData extends TargetTempData {

        public List<String> materialIds;
    }

    public Zone(final ZoneTempData zoneTempData) {
        super(zoneTempData);

        // The list is stored as given rather than copied, so later changes through the temp data
        // or materialIds() show up in the zone, and a null list stays null.
        this.materialIds = zoneTempData.materialIds;
    }

    /**
     * Methods
     */

    public List<String> materialIds() {
        return this.materialIds;
    }

    /**
     * Returns true on the first shared id and false for an empty argument; for example zone
     * ["a","b"] against ["c","b"] returns true at "b".
     */
    @Override
    public boolean matches(List<String> materialIds) {
        for (final String id : materialIds)
            if (this.materialIds.contains(id))
                return true;

        return false;
    }

    @Override
    protected SortingOrder sortingOrder(final ItemSorting sortings) {
        return sortings.zones;
    }

    @Override
    public String toString() {
        return super.toString() + " " + this.materialIds.toString();
    }

    /*
     * MATERIAL IDS
     */

    private static final String MATERIAL_SEPARATOR = ";";

    /**
     * String.split keeps inner empty strings but drops trailing ones, so "a;;b;" gives
     * ["a","","b"]; null or empty input gives an empty list.
     */
    public static List<String> materialIdsFromString(final String materialIds) {
        final List<String> result = Lists.newArrayList();

        if (materialIds != null && !materialIds.isEmpty())
            Collections.addAll(result, materialIds.split(MATERIAL_SEPARATOR));

        return result;
    }

    /**
     * Reverses materialIdsFromString only for ids that contain no ";". A null or empty list gives
     * "", and Guava's Joiner throws on a null element.
     */
    public static String materialIdsToString(final List<String> materialIds) {
        if (materialIds == null || materialIds.isEmpty())
            return "";

        return Joiner.on(MATERIAL_SEPARATOR).join(materialIds);
    }

    /*
     * PART TARGETS
     */

    public static Map<Long, List<PartInstance.PartTarget>> filterOverridableTargets(final Collection<Zone> zones,
                                                                                   final Collection<PartInstance.PartTarget> overridingTargets) {
        final Map<Long, List<PartInstance.PartTarget>> result = Maps.newHashMap();

        /* edge case : no selected targets ==> take all */
        if (overridingTargets.isEmpty()) {
            // With no overrides, every zone is mapped to targets built from all its materials,
            // including zones whose material list is empty.
            for (final Zone zone : zones)
                result.put(zone.id(), PartInstance.PartTarget.from(zone.materialIds()));

            return result;
        }

        /*
         * otherwise, filter selected targets with our decoded materials.
         * target for compatibility field contains the material of our zones.
         */

        final Map<String, PartInstance.PartTarget> selectedTargetMap = Maps.newHashMapWithExpectedSize(overridingTargets.size());
        for (final PartInstance.PartTarget selectedTarget : overridingTargets)
            selectedTargetMap.put(selectedTarget.targetForCompatibility(), selectedTarget);

        for (final Zone zone : zones) {
            final List<PartInstance.PartTarget> filteredTargets = Lists.newArrayListWithCapacity(zone.materialIds.size());

            for (final String material : zone.materialIds)
                if (selectedTargetMap.containsKey(material))
                    filteredTargets.add(selectedTargetMap.get(material));

            // Zones with no matching material are left out entirely, unlike the no-override
            // branch. Example: materials ["m1","m2"] with overrides keyed "m2" and "m3" map the
            // zone to the single "m2" target.
            if (!filteredTargets.isEmpty())
                result.put(zone.id(), filteredTargets);
        }

        return result;
    }
}
