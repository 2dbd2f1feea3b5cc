/*
 * Caches assembly link records, each tying an assembly and a location to an accessory with a from
 * and to value. createTable builds the assembly_link table and two indexes, and recreateTable
 * drops it through TableUtils. executeCall maps each streamed ValueMap to a one-row TableInsert
 * through LinkRowMapper. AssemblyLocationsTable later joins this table to select locations by
 * assembly and to count links per pair.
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

internal class AssemblyLinkTable(cacheManager: DatabaseCache) :
  AbstractTable(cacheManager, null) {
    override val directory = "assembly_link"

    override fun createTable() {
        cacheManager.database.execute(
            "CREATE TABLE assembly_link"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "assembly_id INTEGER,"
                    + "location_id INTEGER,"
                    + "accessory_id INTEGER,"
                    + "accessoryFrom INTEGER,"
                    + "accessoryTo INTEGER"
                    + " )"
        )
        // The composite index leads with location_id. It serves the joins in
        // AssemblyLocationsTable, which match location_id to a location and filter assembly_id.
        cacheManager.database.execute("CREATE INDEX assembly_link_location_idassembly_id_idx ON assembly_link(location_id, assembly_id)")
        cacheManager.database.execute("CREATE INDEX assembly_link_accessory_id_idx ON assembly_link(accessory_id ASC)")
    }

    override fun recreateTable(recreate: Boolean) {
        TableUtils.dropTable(cacheManager.database, directory, recreate)
    }

    /**
     * The call is ignored. Each record becomes exactly one TableInsert.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(LinkRowMapper)
    }

    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()

    private object LinkRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(link: ValueMap): TableInsert {
            val rows = ArrayList<TypedContentValues>()

            val row =
                TypedContentValues().apply {
                    putLong("_id", link.getLong("id"))
                    putLong(
                        "assembly_id",
                        link.getLong("accessorization_assembly_id")
                    )
                    putLong(
                        "location_id",
                        link.getLong("accessorization_location_id")
                    )
                    putLong(
                        "accessory_id",
                        link.getLong("accessory_id")
                    )
                    // from has no explicit default here, so a missing value falls back to whatever
                    // ValueMap.getLongOrDefault supplies. to falls back to the 10 given on the
                    // next line.
                    putLong("accessoryFrom", link.getLongOrDefault("from"))
                    putLong("accessoryTo", link.getLongOrDefault("to", 10))
                }
            rows.add(row)

            // The table name here must match directory and the CREATE TABLE statement.
            return TableInsert("assembly_link", rows)
        }
    }
}
