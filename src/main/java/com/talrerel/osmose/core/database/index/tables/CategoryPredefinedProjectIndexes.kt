package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * CategoryPredefinedProjectIndexes : resource file.
 */
object CategoryPredefinedProjectIndexes {
    /** Category id index.  */
    @JvmStatic
    val categoryIdIndex = createIndex(
        "category_predefinedproject_links", SortOrder.ASC,
        "category_id"
    )

    /** PredefinedProject id index.  */
    @JvmStatic
    val predefinedProjectIdIndex = createIndex(
        "category_predefinedproject_links", SortOrder.ASC,
        "predefined_project_id"
    )
}
