/*
 * Caches assembly locations with their translated texts and answers the TextQueries lookups over
 * them. LocationRowMapper turns each streamed record into at most one row: it drops records whose
 * location type fails to parse and resolves translations through AbstractTable.forItem. The three
 * queries are built with QueryBuilder and read the rows written by AssemblyLinkTable,
 * AssemblyConfigurationTable and AssemblyLocationLinkTable, plus the documents table. So they give
 * results only after those tables are filled. Each query passes a positional list of column types
 * that must follow its select order.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.AssemblyLocationIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.TextQueries
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.assembly.LocationType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.AssemblyTags
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

/**
 * Unlike the link and configuration tables, which pass null, this table passes its dataLayerType
 * on to AbstractTable.
 */
internal class AssemblyLocationsTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) :
  AbstractTable(cacheManager, dataLayerType),
    TextQueries {
    override val directory = "assembly_locations"

    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_locations"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "location_type TEXT,"
                    + "name VARCHAR,"
                    + "guidance VARCHAR,"
                    + "zones_guidance VARCHAR,"
                    + "location_tab VARCHAR,"
                    + "zones_tab VARCHAR,"
                    + "internal_id VARCHAR,"
                    + "tags TEXT,"
                    + "position INTEGER"
                    + " )"
        )
        // Only the index statement held by AssemblyLocationIndexes is run. No other index is
        // created on this table.
        cacheManager.database.execute(AssemblyLocationIndexes.internalIdIndex)
    }

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(LocationRowMapper)
    }

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    /**
     * Returns each location joined with its assembly flags and the fileable_id of its anchor
     * document. Because all joins are inner joins, a location is left out unless it has a link to
     * one of assemblyIds, a configuration for that same assembly and location, and an anchor
     * document among fileableIds. It appears once per matching combination. For example, a
     * location linked to two listed assemblies, each with a configuration, yields two rows.
     */
    override fun searchTextSorted(
        fileableType: String,
        fileableIds: Collection<Long>, assemblyIds: Collection<Long>,
        sorting: SortingOrder
    ): DataRow {
        val query = QueryBuilder.SqlUtils.create(600)
        // The column order fixes the types passed to query below: the table's ten columns first,
        // then the eight configuration flags, then assembly_id, then fileable_id.
        query
            .selectColumns(directory, true)
            .selectColumns(
                "assembly_configuration", false,
                "override",
                "filterable",
                "auto_apply_everywhere",
                "auto_add",
                "removable",
                "rotatable",
                "allow_parent_rotation",
                "allow_shade_panel",
                "assembly_id"
            )
            .selectColumns("documents", false, "fileable_id")
            .from(directory)
        // This join both ties links to locations and limits them to the requested assemblies.
        query.innerJoin(
            Join(
                "assembly_link",
                "location_id",
                directory,
                "_id"
            )
                .onIn(
                    "assembly_link",
                    "assembly_id",
                    assemblyIds
                )
        )
        // The configuration is matched on both assembly_id and location_id, so the flags belong to
        // that exact pair and not just to the assembly.
        query.innerJoin(
            Join(
                "assembly_configuration",
                "assembly_id",
                "assembly_link",
                "assembly_id"
            )
                .onColumns(
                    "assembly_configuration",
                    "location_id",
                    "assembly_link",
                    "location_id"
                )
        )
        query.innerJoin(
            Join(
                "assembly_location_link",
                "location_id",
                directory,
                "_id"
            )
        )
        // Documents are reached by matching their internal_id to the link's document_id. Only
        // anchor files of the given fileable type and ids pass.
        query.innerJoin(
            Join(
                "documents",
                "internal_id",
                "assembly_location_link",
                "document_id"
            )
                .onEquals(
                    "documents",
                    "fileable_type",
                    fileableType
                )
                .onIn(
                    "documents", "fileable_id",
                    fileableIds
                )
                .onEquals(
                    "documents", "file_type",
                    "anchor"
                )
        )

        // The else branch covers every other SortingOrder value, and they sort like NAME_ASC.
        when (sorting) {
            SortingOrder.POSITION ->
                query.orderBy(
                    directory,
                    "position",
                    SortOrder.ASC
                )
            SortingOrder.NAME_DSC ->
                query.orderBy(
                    directory,
                    "name",
                    SortOrder.DESC
                )
            SortingOrder.NAME_ASC ->
                query.orderBy(
                    directory,
                    "name",
                    SortOrder.ASC
                )
            else ->
                query.orderBy(
                    directory,
                    "name",
                    SortOrder.ASC
                )
        }

        // There are 20 positional types: LONG for _id, eight STRING for location_type through
        // tags, LONG for position, eight BOOLEAN for the flags, then LONG for assembly_id and LONG
        // for fileable_id.
        return cacheManager.database
            .query(
                query.toString(), ColumnType.LONG,
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
                ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING,
                ColumnType.LONG, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
                ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN, ColumnType.BOOLEAN,
                ColumnType.BOOLEAN, ColumnType.LONG, ColumnType.LONG
            )
    }

    /**
     * For each assembly of assemblyIds and each location linked to it, returns assembly_id,
     * location_id and the number of links of that pair.
     */
    override fun fetchByIds(assemblyIds: Collection<Long>): DataRow {
        // Grouping uses both assembly_id and location_id. For example, assembly 5 with two links
        // to location 7 and one to location 8 yields (5, 7, 2) and (5, 8, 1).
        val query =
            QueryBuilder.SqlUtils.create(600)
                .selectColumns(
                    "assembly_link", false,
                    "assembly_id", "location_id"
                )
                .selectCount("assembly_link", "_id", false)
                .from("assembly_link")
                .whereIn("assembly_link", "assembly_id", assemblyIds)
                .groupBy("assembly_link", "assembly_id, assembly_link.location_id")

        // The three LONG types follow the select order: assembly_id, location_id, then the count.
        return cacheManager.database
            .query(
                query.toString(), ColumnType.LONG,
                ColumnType.LONG, ColumnType.LONG
            )
    }

    /**
     * Returns _id, tags and fileable_id for MALE locations that have an anchor document among
     * fileableIds, ordered by name. A location appears once per matching document link.
     */
    override fun searchText(fileableType: String, fileableIds: Collection<Long>): DataRow {
        val query = QueryBuilder.SqlUtils.create(600)
        query
            .selectColumns(directory, true, "_id", "tags")
            .selectColumns("documents", false, "fileable_id")
            .from(directory)
        // The location_type test sits in the inner join's condition, so it filters locations just
        // as a WHERE clause would.
        query.innerJoin(
            Join(
                "assembly_location_link",
                "location_id",
                directory,
                "_id"
            )
                .onEquals(
                    directory,
                    "location_type",
                    LocationType.MALE.serverValue()
                )
        )
        query.innerJoin(
            Join(
                "documents",
                "internal_id",
                "assembly_location_link",
                "document_id"
            )
                .onEquals("documents", "fileable_type", fileableType)
                .onIn("documents", "fileable_id", fileableIds)
                .onEquals("documents", "file_type", "anchor")
        )
        query.orderBy(directory, "name", SortOrder.ASC)
        // The types follow the select order: location _id, tags as text, then the document's
        // fileable_id.
        val result =
            cacheManager.database.query(
                query.toString(), ColumnType.LONG,
                ColumnType.STRING, ColumnType.LONG
            )
        return result
    }

    /**
     * This object holds no state; one instance maps every location record.
     */
    private object LocationRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(location: ValueMap): TableInsert {
            return toRow(location)
        }

        private fun toRow(location: ValueMap): TableInsert {
            val rows = ArrayList<TypedContentValues>()

            // A location with an unsupported type yields no row
            val locationType: String =
                try {
                    // The stored value is whatever serverValue() returns for the parsed type, not
                    // the raw field. If parsing throws, the empty insert still names the table, so
                    // the stream emits one TableInsert per record either way.
                    LocationType.safeFromValue(location.getStringOrDefault("location_type"))
                        .serverValue()
                } catch (exception: IllegalArgumentException) {
                    return TableInsert("assembly_locations", rows)
                }

            // Every text column below is resolved through this translation lookup rather than read
            // directly from the record.
            val translated =
                AbstractTable.forItem(location)
            val row =
                TypedContentValues().apply {
                    putLong("_id", location.getLong("id"))
                    putString("location_type", locationType)
                    putString("name", translated.findTranslation("name"))
                    putString("guidance", translated.findTranslation("guidance"))
                    // The server key zone_guidance feeds the zones_guidance column.
                    putString(
                        "zones_guidance", translated.findTranslation("zone_guidance")
                    )
                    putString(
                        "location_tab",
                        translated.findTranslation("location_tab")
                    )
                    putString("zones_tab", translated.findTranslation("zones_tab"))
                    putString(
                        "internal_id",
                        location.getString("internal_id")
                    )
                    // The tag list is stored as one string built by AssemblyTags.tagsToString.
                    // searchText returns this string as it is.
                    putString(
                        "tags",
                        AssemblyTags.tagsToString(
                            location.getStringList(
                                "tags"
                            )
                        )
                    )
                    // This column drives SortingOrder.POSITION in searchTextSorted. A missing
                    // position takes the default from getLongOrDefault.
                    putLong(
                        "position",
                        location.getLongOrDefault("position")
                    )
                }
            rows.add(row)

            return TableInsert("assembly_locations", rows)
        }
    }
}
