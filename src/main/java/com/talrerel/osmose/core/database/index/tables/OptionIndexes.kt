package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * OptionIndexes.
 */
object OptionIndexes {
    /** All useful for option join or filter.  */
    @JvmStatic
    val optionsIndex = createIndex(
        "options", SortOrder.ASC,
        "option_item_id", "variant_reference", "shade_references"
    )
}
