package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * EcolixOptionIndexes.
 */
object EcolixOptionIndexes {
    /** Current article id.  */
    @JvmStatic
    val currentArticleIndex = createIndex(
        "ecolix_option", SortOrder.ASC,
        "current_article_id"
    )
}
