package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * ShadeCategoryIndexes.
 */
object ShadeCategoryIndexes {
    /** Index over parent item id.  */
    @JvmStatic
    val shadeCategoriesIndex = createIndex(
        "shade_categories", SortOrder.ASC,
        "parent_id"
    )
}
