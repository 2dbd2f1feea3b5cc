package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * DynamicFieldLinkIndexes.
 */
object DynamicFieldLinkIndexes {
    /**
     * Index over fieldable_id and fieldable_type.
     */
    @JvmStatic
    val fieldableIndex = SqlIndexes.createIndex(
        "dynamic_field_link", SortOrder.ASC,
        "fieldable_type",
        "fieldable_id"
    )
}
