/*
 * Attaches assembly locations to modifiables by configuring one TargetLoader request: it supplies
 * the queries, a builder that turns a row into a location, and the columns that tie a row to its
 * assembly and owner. The bounded cache is passed into every request and survives between calls
 * until reset. A second fill gives accessories their male locations with one text search over
 * their ids. Every cursor is closed in a finally block, even when reading a row throws.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.configuration.TargetLoader
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.function.Function
import com.talrerel.osmose.core.function.TriFunction
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation
import com.talrerel.osmose.core.model.objects.server.AssemblyMaleLocation
import com.talrerel.osmose.core.model.objects.server.AssemblyTags
import com.talrerel.osmose.core.model.objects.server.BaseTarget
import com.talrerel.osmose.core.model.objects.server.Catalog

/**
 * Loads assembly locations: the locations offered by structures and accessories, through the
 * shared target loader, and the male locations accessories are placed by.
 */
class AssemblyLocationData(instance: DataLayer) : CacheComponent(instance) {

    /** Location usage counts per assembly id, bounded to 50 assemblies. */
    private val cache = CacheBuilder.newBuilder().maximumSize(50).build<Long, Map<Long, Long>>()

    override fun reset() {
        super.reset()
        // Emptying the cache on reset means locations read after a reset are not served from
        // entries built before it.
        cache.invalidateAll()
    }

    fun fill(modifiables: Collection<Modifiable>, associatedCatalog: Catalog) {
        // A single LocationTempData is refilled by buildLocation for every row before each
        // AssemblyLocation is built from it.
        val tempData = AssemblyLocation.LocationTempData()
        val request = TargetLoader.LoadRequest()
        request.cache = cache
        request.modifiables = modifiables
        request.catalog = associatedCatalog
        request.type = Modifiable.ModifiableType.ACCESSORIES
        // The sort order comes from associatedCatalog, captured when fill is called.
        request.targetQuery = TriFunction<String, Collection<Long>, Collection<Long>, DataRow> { fileableType, fileableIds, assemblyIds ->
            dataLayer.queries.assemblyLocations()
                .searchTextSorted(fileableType, fileableIds, assemblyIds, associatedCatalog.sorting().assemblyLocations)
        }
        // idsQuery fetches locations directly by id, alongside the text search in targetQuery.
        request.idsQuery = Function<Collection<Long>, DataRow> { dataLayer.queries.assemblyLocations().fetchByIds(it) }
        request.targetExtractor = BiFunction<DataRow, Catalog, BaseTarget> { row, catalog -> buildLocation(row, catalog, tempData) }
        // Columns 18 and 19 hold the assembly id and the owner's fileable id.
        request.containerId = Function<DataRow, Long> { it.getLong(18) }
        request.fileableId = Function<DataRow, Long> { it.getLong(19) }
        // TargetLoader.load drives the queries and extractors set above; all fields of the request
        // are set before this call.
        TargetLoader.load(request)
    }

    /** Adds their male locations to the accessories that have none yet. */
    fun fill(accessories: Collection<Accessory>) {
        // A LinkedHashMap keeps first-seen order, and accessories that share an id share one list,
        // so all of them receive each male location found for that id.
        val accessoriesById = LinkedHashMap<Long, MutableList<Accessory>>()
        var fileableType: String? = null
        for (accessory in accessories) {
            // Accessories that already hold male locations are skipped, so a second fill does not
            // add duplicates to them.
            if (accessory.maleLocations.isEmpty()) {
                // Only the first qualifying accessory's fileable type is kept and used for the
                // whole search; for example, three accessories of one type are covered by a single
                // query.
                fileableType = fileableType ?: accessory.fileableInfo.first
                accessoriesById.getOrPut(accessory.id()) { ArrayList() }.add(accessory)
            }
        }
        // A null type means the input was empty or every accessory already had male locations, so
        // no query runs.
        if (fileableType == null) {
            return
        }
        val row = dataLayer.queries.assemblyLocations().searchText(fileableType, accessoriesById.keys)
        try {
            // Columns: location id, tags, owner id.
            while (row.moveToNext()) {
                val male = AssemblyMaleLocation(row.getLong(0), AssemblyTags.tagsFromString(row.getString(1)))
                // Rows whose owner id matches no collected accessory are ignored by the safe call.
                accessoriesById[row.getLong(2)]?.forEach { it.maleLocations.add(male) }
            }
        } finally {
            row.close()
        }
    }

    private fun buildLocation(row: DataRow, catalog: Catalog, data: AssemblyLocation.LocationTempData): AssemblyLocation {
        // Columns of searchTextSorted: the assembly_locations columns, then the configuration flags.
        data.id = row.getLong(0)
        data.name = row.getString(2)
        data.guidance = row.getOptionalString(3)
        data.zonesGuidance = row.getOptionalString(4)
        data.locationTab = row.getOptionalString(5)
        data.zonesTab = row.getOptionalString(6)
        data.internalId = row.getString(7)
        data.tags = AssemblyTags.tagsFromString(row.getString(8))
        data.position = row.getLong(9)
        data.overridable = row.getBoolean(10)
        data.filterable = row.getBoolean(11)
        data.autoApplyEverywhere = row.getBoolean(12)
        data.autoAddOnTheme = row.getBoolean(13)
        data.removable = row.getBoolean(14)
        data.rotatable = row.getBoolean(15)
        data.allowParentRotation = row.getBoolean(16)
        data.allowShadePanel = row.getBoolean(17)
        // The catalog passed in by TargetLoader is set on every location.
        data.catalog = catalog
        return AssemblyLocation(data)
    }
}
