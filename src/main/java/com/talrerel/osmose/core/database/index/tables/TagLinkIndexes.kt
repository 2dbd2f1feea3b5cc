package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * TagLinkIndexes.
 */
object TagLinkIndexes {
    /** Index over taggable id and type.  */
    @JvmStatic
    val taggableIndex = createIndex(
        "tag_links", SortOrder.ASC,
        "taggable_type",
        "taggable_id"
    )

    /** Index over tag id.  */
    @JvmStatic
    val tagIndex =
        createIndex("tag_links", SortOrder.ASC, "tag_id")
}
