/*
 * Caches zones and answers the zone queries that dressings use. `executeCall` stores each
 * downloaded zone with its name and guidance in the chosen translation. `fetchByIds` counts
 * dressing-zone link rows per zone, and `searchByName` joins zones with dressing links, dressing
 * configuration, zone links and documents. `refresh` deletes zones that no `zone_link` row
 * references. A zone therefore becomes an orphan here only after its links are gone from that
 * table.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.NamedQueries
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.model.objects.server.Zone
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class ZonesTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayerType?,
) : AbstractTable(cacheManager, dataLayerType), NamedQueries {
    /**
     * Also used as the table name in `createTable`, in the queries and in the inserts.
     */
    override val directory: String
        get() = "zones"

    /**
     * Only drops the table; nothing is created again in this method.
     */
    override fun recreateTable(addAlias: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, addAlias)
    }

    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE $directory (" +
                "_id INTEGER PRIMARY KEY," +
                "name VARCHAR," +
                "guidance VARCHAR," +
                "material_ids VARCHAR," +
                "position INTEGER" +
                " )",
        )
    }

    /**
     * No extra request headers are sent for zones.
     */
    override val headers: List<Pair<String, String>> get() = Lists.newArrayList()

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map { zone ->
            val item = TypedContentValues()
            val values: MutableList<TypedContentValues> = mutableListOf()

            // No translation choice is passed, so each zone must carry a `catalog_id`; otherwise
            // `forItem` throws.
            val translatedItem = AbstractTable.forItem(zone)

            item.putLong("_id", zone.getLong("id"))
            // Name and guidance come from the preferred or fallback language when that language
            // has the key, and from the zone's own data otherwise.
            item.putString("name", translatedItem.findTranslation("name"))
            item.putString("guidance", translatedItem.findTranslation("guidance"))
            // The list of material ids is stored as one string column.
            item.putString("material_ids", Zone.materialIdsToString(zone.getStringList("material_ids")))
            item.putLong("position", zone.getLong("position"))

            values.add(item)

            TableInsert(directory, values)
        }
    }

    /**
     * Returns one row per `zone_id` among the given dressings, with the number of matching link
     * rows for that zone.
     */
    override fun fetchByIds(dressingIds: Collection<Long>): DataRow {
        val sqlBuilder = QueryBuilder
            .SqlUtils
            .create(600)
            .run {
                // `dressing_id` is selected without being grouped, so within a zone's group it
                // comes from one of that group's rows.
                selectColumns("dressing_shade_link", false, "dressing_id", "zone_id")
                selectCount("dressing_shade_link", "_id", false)
                    .from("dressing_shade_link")
                    .whereIn("dressing_shade_link", "dressing_id", dressingIds)
                    .groupBy("dressing_shade_link", "zone_id")
            }

        // The three LONG types match dressing_id, zone_id and the count, in that order.
        return cacheManager.database.query(
            sqlBuilder.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.LONG,
        )
    }

    override fun searchByName(
        fileableType: String,
        fileableIds: Collection<Long>,
        dressingIds: Collection<Long>,
        sorting: SortingOrder,
    ): DataRow {
        val sqlBuilder = QueryBuilder.SqlUtils.create(600)

        // The first five result columns are the zone's own columns in schema order; the type list
        // below depends on that order.
        sqlBuilder
            .selectColumns(directory, true)
            .selectColumns(
                "dressing_configuration",
                false,
                "override",
                "filterable",
                "auto_apply_everywhere",
                "auto_add",
                "dressing_id",
            )
            .selectColumns("documents", false, "fileable_id")
            .from(directory)
            .run {
                // Only links for the given dressings are kept; the inner joins give one row for
                // each matching dressing, configuration and document combination, so one zone can
                // appear several times.
                innerJoin(
                    QueryBuilder
                        .Join("dressing_shade_link", "zone_id", "zones", "_id")
                        .onIn("dressing_shade_link", "dressing_id", dressingIds),
                )
            }
            .run {
                // The configuration must match both the dressing and the zone of the link.
                innerJoin(
                    QueryBuilder
                        .Join("dressing_configuration", "dressing_id", "dressing_shade_link", "dressing_id")
                        .onColumns("dressing_configuration", "zone_id", "dressing_shade_link", "zone_id"),
                )
            }
            .run { innerJoin(QueryBuilder.Join("zone_link", "zone_id", "zones", "_id")) }
            .run {
                // Only documents of the given fileable type and ids whose `file_type` is "model"
                // are kept.
                innerJoin(
                    QueryBuilder
                        .Join("documents", "internal_id", "zone_link", "document_id")
                        .onEquals("documents", "fileable_type", fileableType)
                        .onIn("documents", "fileable_id", fileableIds)
                        .onEquals("documents", "file_type", "model"),
                )
            }
            .run {
                // Any other sorting value falls back to name ascending.
                when (sorting) {
                    SortingOrder.NAME_ASC -> orderBy(directory, "name", QueryBuilder.SortOrder.ASC)
                    SortingOrder.NAME_DSC -> orderBy(directory, "name", QueryBuilder.SortOrder.DESC)
                    SortingOrder.POSITION -> orderBy(directory, "position", QueryBuilder.SortOrder.ASC)
                    else -> orderBy(directory, "name", QueryBuilder.SortOrder.ASC)
                }
            }

        // The types must follow the selected column order: five zone columns, four configuration
        // columns, then `dressing_id` and `fileable_id`.
        return cacheManager.database.query(
            sqlBuilder.toString(),
            ColumnType.LONG, // Id
            ColumnType.STRING, // Name
            ColumnType.STRING, // Guidance
            ColumnType.STRING, // Material Ids
            ColumnType.LONG, // Position
            ColumnType.BOOLEAN, // Override
            ColumnType.BOOLEAN, // Filterable
            ColumnType.BOOLEAN, // Auto apply everywhere
            ColumnType.BOOLEAN, // Auto add
            ColumnType.LONG, // Dressing Id
            ColumnType.LONG, // Fileable_id (Document)
        )
    }

    /**
     * Left join plus a null `zone_link._id` picks zones with no link at all; those ids go to
     * `deleteOrphanRows`.
     */
    override fun refresh() {
        /** Delete orphan rows of zones */
        val orphanQuery = QueryBuilder.SqlUtils
            .create(200)
            .selectColumns(directory, true, "_id")
            .from(directory)
            .run { leftJoin(QueryBuilder.Join("zone_link", "zone_id", directory, "_id")) }
            .whereLong("zone_link", "_id", null)

        TableUtils.deleteOrphanRows(cacheManager.database, directory, orphanQuery)
    }
}
