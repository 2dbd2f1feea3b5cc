/*
 * Loads Zone targets for a set of modifiables by filling a TargetLoader request with the zone
 * queries, row mappers and a builder, then handing it to TargetLoader.load. A bounded Guava cache
 * of Long keys to Long-to-Long maps is shared with every request, and reset empties it. Refresh
 * only forwards to the zones query.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.configuration.TargetLoader
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.function.Function
import com.talrerel.osmose.core.model.objects.server.BaseTarget
import com.talrerel.osmose.core.function.TriFunction

class ZoneCache(instance: DataLayer) : CacheComponent(instance) {

    /**
     * Holds at most 50 entries, and Guava evicts beyond that. In the shown code it is only handed
     * to TargetLoader and cleared by reset.
     */
    private val cache = CacheBuilder.newBuilder()
            .maximumSize(50)
            .build<Long, Map<Long, Long>>()

    override fun reset() {
        super.reset()
        cache.invalidateAll()
    }

    /// region Transactions

    fun loadZones(colorables: Collection<Modifiable>, associatedCatalog: Catalog) {
        // A single temp-data instance is shared by every extractor call in this load; buildZone
        // overwrites its fields before each Zone is built.
        val tempData = Zone.ZoneTempData()
        val request = TargetLoader.LoadRequest()
        request.cache = cache
        request.modifiables = colorables
        request.catalog = associatedCatalog
        request.type = Modifiable.ModifiableType.SHADES
        // Searches zones by fileable type, fileable ids and dressing ids, always sorted by the
        // zone sorting of the catalog passed to loadZones.
        request.targetQuery = object : TriFunction<String, Collection<Long>, Collection<Long>, DataRow> {
            override fun apply(fileableType: String, fileableIds: Collection<Long>, dressingIds: Collection<Long>): DataRow {
                return dataLayer.queries.zones().searchByName(fileableType, fileableIds, dressingIds, associatedCatalog.sorting().zones)
            }
        }
        request.idsQuery = object : Function<Collection<Long>, DataRow> {
            override fun apply(longs: Collection<Long>): DataRow {
                return dataLayer.queries.zones().fetchByIds(longs)
            }
        }
        // Builds with the catalog TargetLoader supplies, which may differ from the associated
        // catalog used for sorting.
        request.targetExtractor = object : BiFunction<DataRow, Catalog, BaseTarget> {
            override fun apply(dbResult: DataRow, catalog: Catalog): Zone {
                return buildZone(this@ZoneCache, dbResult, catalog, tempData)
            }
        }
        // Fileable ids come from column 10 and container ids from column 9, through the mapper
        // objects below.
        request.fileableId = ZoneTagMapper
        request.containerId = ZoneDressingMapper
        TargetLoader.load(request)
    }

    fun refresh() {
        dataLayer.queries.zones().refresh()
    }

    /// endregion

    /// region Mapping

    internal object ZoneDressingMapper : Function<DataRow, Long> {

        override fun apply(dbResult: DataRow): Long {
            // The dressing id is read from column 9, and getLong turns a null into 0.
            return dbResult.getLong(9)
        }
    }

    internal object ZoneTagMapper : Function<DataRow, Long> {

        override fun apply(dbResult: DataRow): Long {
            // The tag id is read from column 10, with 0 for a null value.
            return dbResult.getLong(10)
        }
    }

    companion object {

        /// endregion

        /// region Building

        fun buildZone(zoneCache: ZoneCache, row: DataRow, catalog: Catalog,
                      data: Zone.ZoneTempData): Zone {
            // Expected row layout: 0 id, 1 name, 2 optional guidance, 3 a material id string
            // parsed by Zone.materialIdsFromString, 4 position, and 5 to 8 flags. Null longs read
            // as 0 and null flags as false.
            data.id = row.getLong(0)
            data.name = row.getString(1)
            data.guidance = row.getOptionalString(2)
            data.materialIds = Zone.materialIdsFromString(row.getString(3))
            data.position = row.getLong(4)
            data.overridable = row.getBoolean(5)
            data.filterable = row.getBoolean(6)
            data.autoApplyEverywhere = row.getBoolean(7)
            data.autoAddOnTheme = row.getBoolean(8)
            data.catalog = catalog
            return Zone(data)
        }
    }
}
