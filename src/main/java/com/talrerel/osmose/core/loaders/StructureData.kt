/*
 * Builds a Structure from the single row that the structures query returns for a furniture's
 * structure id. Each column is copied into a temporary data holder, and blank style columns are
 * turned into DEACTIVATED. fillStructures reads the fill mode flags and hands the same structures
 * to other components of the shared data layer for documents, zones and assembly locations.
 * refresh passes straight through to the structures query.
 */
package com.talrerel.osmose.core.loaders

import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.Structure

/** Data layer for structures. */
class StructureData(instance: DataLayer) : CacheComponent(instance) {
    /**
     * @param furniture - Furniture whose Structure is loaded
     *
     * @return Requested Structure.
     */
    fun getStructure(furniture: Furniture): Structure? {
        // The lookup is keyed only by furniture.structureId, and only the first row is read.
        val row =
            dataLayer
                .queries
                .structures()
                .fetchById(furniture.structureId)
        try {
            // When no row matched, unloadIfLoaded is false and the method returns null instead of
            // throwing.
            return if (row.unloadIfLoaded()) {
                val data = Structure.StructureTempData()
                data.id = row.getLong(0)
                data.name = row.getString(1)
                data.price = row.getDecimal(2)
                data.catalogId = row.getInt(3)
                data.reference = row.getString(4)
                data.surface = row.getDecimal(5)
                val opacityStyle = row.getString(6)
                // A blank or whitespace-only value such as "" or "  " is never passed to fromValue
                // and becomes DEACTIVATED.
                if (opacityStyle
                        .isBlank()
                ) {
                    data.shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED
                } else {
                    data.shadeOpacityStyle =
                        ShadeOpacityStyle.fromValue(
                            opacityStyle
                        )
                }
                // The rotation style follows the same blank-to-DEACTIVATED rule as the opacity
                // style.
                val rotationStyle = row.getString(7)
                if (rotationStyle
                        .isBlank()
                ) {
                    data.shadeRotationStyle = ShadeRotationStyle.DEACTIVATED
                } else {
                    data.shadeRotationStyle =
                        ShadeRotationStyle.fromValue(
                            rotationStyle
                        )
                }
                data.isRoom = row.getBoolean(8)
                // The integer flag in column 9 is turned into a support value by
                // Structure.supportFromDBFlag.
                data.support =
                    Structure.supportFromDBFlag(row.getInt(9))
                data.transformations =
                    row.getInt(10)
                data.isShelf = row.getBoolean(11)
                data.needsShelf = row.getBoolean(12)
                Structure(data)
            } else {
                null
            }
        } finally {
            // fetch runs in finally, so it is called whether a row was found, was missing, or a
            // column read threw.
            row.fetch()
        }
    }

    /**
     * Fill a structure with its additional fields/properties.
     *
     * @param structures - The structure to fill.
     * @param fillMode - The mode to fill the full properties.
     */
    fun fillStructures(
        structures: Collection<Structure>,
        associatedCatalog: Catalog,
        fillMode: FillMode
    ) {
        // The two flags are checked independently, so one call can do both fills, either one, or
        // neither.
        if (fillMode.fillOther) {
            instance.documents.attachDocuments(structures)
        }
        if (fillMode.fillConstructionData) {
            fillConstructionData(structures, associatedCatalog)
        }
    }

    /**
     * @param structures Collection of structures to fill, meaning get their zones and
     * locations.
     */
    fun fillConstructionData(
        structures: Collection<Structure>,
        associatedCatalog: Catalog
    ) {
        // Zones are loaded first, then assembly locations are filled, both against the same
        // catalog.
        instance.zones.loadZones(structures, associatedCatalog)
        instance
            .assemblyLocations
            .fill(structures, associatedCatalog)
    }

    fun refresh() {
        dataLayer
            .queries
            .structures()
            .refresh()
    }
}
