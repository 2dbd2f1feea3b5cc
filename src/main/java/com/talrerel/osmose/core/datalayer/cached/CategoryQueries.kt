/*
 * Fetches categories, optionally limited to one catalog and to a scoped id.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.util.Pair

interface CategoryQueries {
    fun fetchCategories(catalogId: Optional<Long>, between: Optional<Pair<CategoryScope, Long>>): DataRow

    /**
     * This enum has a single value, so any scope passed is CATEGORIES.
     */
    enum class CategoryScope {
        CATEGORIES
    }
}
