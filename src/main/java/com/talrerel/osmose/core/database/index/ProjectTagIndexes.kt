package com.talrerel.osmose.core.database.index

import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * Indexes for project tag caches.
 */
object ProjectTagIndexes {
    /** Temporary temp_project_tag indexes.  */
    object TempProjectTagIndexes {
        /** Index over the project id.  */
        @JvmStatic
        val projectIdIndex = SqlIndexes.createIndex(
            "TempProjectTagLinks",
            SortOrder.ASC,
            "project_id"
        )

        /** Second index over the project id.  */
        @JvmStatic
        val projectIdIndexAlt = SqlIndexes.createIndex(
            "TempProjectTagLinks",
            SortOrder.ASC,
            "project_id"
        )
    }
}
