package com.talrerel.osmose.core.database.index.tables

import com.talrerel.osmose.core.database.index.SqlIndexes.createIndex
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder

/**
 * CatalogLangLinkIndexes : resource file.
 */
object CatalogLangLinkIndexes {
    /** Catalog id index.  */
    @JvmStatic
    val catalogIdIndex = createIndex(
        "catalog_lang_links", SortOrder.ASC,
        "catalog_id"
    )
}
