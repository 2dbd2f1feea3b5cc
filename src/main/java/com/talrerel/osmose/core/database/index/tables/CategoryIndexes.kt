package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * CategoryIndexes.
 */
object CategoryIndexes {
    /**
     * Index over parent item id.
     */
    @JvmStatic
    val parentIdIndex = SqlIndexes.createIndex("categories", SortOrder.ASC,
        "parent_id")

    /** Index over catalogId.  */
    @JvmStatic
    val catalogIdIndex =
        SqlIndexes.createIndex("categories", SortOrder.ASC, "catalog_id")

    /** Index over main catégory.  */
    @JvmStatic
    val mainCategoryIndex =
        SqlIndexes.createIndex("categories", SortOrder.ASC, "main_category")
}
