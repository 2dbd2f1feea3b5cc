/*
 * Holds CREATE INDEX statements for the assembly_locations table, each built once by
 * SqlIndexes.createIndex as an ascending index on one column.
 */
package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

object AssemblyLocationIndexes {
    @JvmStatic
    val internalIdIndex = SqlIndexes.createIndex(
        "assembly_locations",
        SortOrder.ASC,
        "internal_id"
    )
    private val locationTypeIndex = SqlIndexes.createIndex(
        "assembly_locations",
        SortOrder.ASC,
        "location_type"
    )
}
