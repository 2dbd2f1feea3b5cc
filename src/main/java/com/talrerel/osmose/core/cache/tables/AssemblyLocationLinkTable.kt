/*
 * Caches the links between locations and documents in the assembly_location_link table.
 * createTable builds the table and its indexes, recreateTable drops it, and executeCall maps each
 * streamed ValueMap to a one-row TableInsert through LocationLinkRowMapper. AssemblyLocationsTable
 * uses these rows to reach the documents table, joining location_id to a location and document_id
 * to documents.internal_id.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class AssemblyLocationLinkTable(cacheManager: DatabaseCache) :
  AbstractTable(cacheManager, null) {
    override val directory = "assembly_location_link"

    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_location_link"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "document_id INTEGER,"
                    + "location_id INTEGER"
                    + " )"
        )
        // The composite index leads with document_id. The separate location_id index covers joins
        // that start from a location, which the composite index cannot serve because of its column
        // order.
        cacheManager.database.execute("CREATE INDEX assembly_location_link_document_idlocation_id_idx ON assembly_location_link(document_id, location_id )")
        cacheManager.database.execute("CREATE INDEX assembly_location_link_location_id_idx ON assembly_location_link(location_id ASC)")
    }

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * The call is ignored. Each record becomes exactly one TableInsert.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(LocationLinkRowMapper)
    }

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    private object LocationLinkRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(link: ValueMap): TableInsert {
            val rows = ArrayList<TypedContentValues>()

            val row =
                TypedContentValues().apply {
                    // The server id is the key. The location comes from
                    // accessorization_location_id, while document_id is copied under its own name.
                    putLong("_id", link.getLong("id"))
                    putLong(
                        "location_id",
                        link.getLong("accessorization_location_id")
                    )
                    putLong(
                        "document_id",
                        link.getLong("document_id")
                    )
                }
            rows.add(row)

            return TableInsert(
                "assembly_location_link", rows
            )
        }
    }
}
