package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * FurnitureVariantsLinkIndexes : resource file.
 */
object FurnitureVariantsLinkIndexes {
    /** Variant and furniture indexes.  */
    @JvmStatic
    val variantFurnitureIndex = createIndex(
        "furniture_variants_link", SortOrder.ASC,
        "variant_id", "furniture_id"
    )
}
