package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * ShadeCategoryLinkIndexes.
 */
object ShadeCategoryLinkIndexes {
    /** Index over linked references.  */
    @JvmStatic
    val shadeCategoryLinksIndex = createIndex(
        "shade_category_links", SortOrder.ASC,
        "shade_id",
        "shade_category_id"
    )
}
