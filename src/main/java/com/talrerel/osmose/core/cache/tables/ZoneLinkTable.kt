/*
 * Caches the links between documents and zones in the `zone_link` table. `executeCall` turns each
 * downloaded link into a one-row insert. `refresh` then deletes every link whose document is
 * missing or has another internal type.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.datalayer.cached.RefreshQueries
import com.talrerel.osmose.core.model.enums.documents.InternalType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class ZoneLinkTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayerType?,
) : AbstractTable(cacheManager, dataLayerType), RefreshQueries {
    /**
     * `createTable` writes the name `zone_link` directly, so this value must stay equal to it.
     */
    override val directory: String
        get() = "zone_link"

    /**
     * Only drops the table; nothing is created again in this method.
     */
    override fun recreateTable(addAlias: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, addAlias)
    }

    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE zone_link (" +
                "_id INTEGER PRIMARY KEY," +
                "document_id INTEGER," +
                "zone_id INTEGER" +
                " )",
        )

        // This composite index covers lookups by document, or by document and zone together.
        cacheManager.database.execute(
            "CREATE INDEX zone_link_document_idzone_id_idx ON zone_link(document_id, zone_id )",
        )

        // This index serves joins on `zone_id`, which `ZonesTable` uses in its search and orphan
        // queries.
        cacheManager.database.execute(
            "CREATE INDEX zone_link_zone_id_idx ON zone_link(zone_id ASC)",
        )
    }

    override val headers: List<Pair<String, String>> get() = Lists.newArrayList()

    /**
     * Each incoming link gives exactly one `TableInsert` with one row, whose `_id` is taken from
     * the API field `id`.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map { zoneLink ->
            val item = TypedContentValues()
            val values: MutableList<TypedContentValues> = mutableListOf()

            item.putLong("_id", zoneLink.getLong("id"))
            item.putLong("document_id", zoneLink.getLong("document_id"))
            item.putLong("zone_id", zoneLink.getLong("zone_id"))

            values.add(item)

            TableInsert(directory, values)
        }
    }

    /**
     * Links whose document is missing, or whose document does not have the TALREREL internal
     * type, are deleted; the type check is part of the join so non-matching documents leave
     * internal_id null.
     */
    override fun refresh() {
        /** Delete orphan rows of zone links */
        val orphanQuery = QueryBuilder.SqlUtils
            .create(200)
            .selectColumns(directory, true, "_id")
            .from(directory)
            .run {
                // A link pointing to a document of another internal type matches no row here, so
                // its `internal_id` reads as null and the link is removed.
                leftJoin(
                    QueryBuilder
                        .Join("documents", "internal_id", directory, "document_id")
                        .onEquals(
                            "documents",
                            "internal_type",
                            InternalType.TALREREL.value(),
                        ),
                )
            }
            .whereLong("documents", "internal_id", null)

        // The query selects only link `_id` values; those are the rows that get deleted.
        TableUtils.deleteOrphanRows(cacheManager.database, directory, orphanQuery)
    }
}
