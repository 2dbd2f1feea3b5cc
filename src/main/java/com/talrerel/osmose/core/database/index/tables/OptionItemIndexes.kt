package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * OptionItemIndexes.
 */
object OptionItemIndexes {
    /** Index over linked references.  */
    @JvmStatic
    val optionItemsIndex = createIndex(
        "option_items", SortOrder.ASC,
        "item_reference",
        "link_type",
        "furniture_reference"
    )
}
