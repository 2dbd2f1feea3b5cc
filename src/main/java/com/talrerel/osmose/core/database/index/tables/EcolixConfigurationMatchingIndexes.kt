package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * EcolixConfigurationMatchingIndexes.
 */
object EcolixConfigurationMatchingIndexes {
    /** Group indexes over furniture and theme ecolix id.  */
    @JvmStatic
    val furnitureThemeIndex = createIndex(
        "ecolix_configuration_matching", SortOrder.ASC,
        "furniture_id",
        "theme_id"
    )
}
