/*
 * Searches shades within a required catalog, optionally by category, with an output spec, a
 * favorites flag, an output mode and a sort order. It also fetches a single shade by id, or all
 * shades.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch

interface ShadeSearchQueries {
    fun search(
        categoryId: Optional<Long>,
        catalogId: Long,
        output: ShadeSearch.ShadeSearchOutput,
        favoritesOnly: Boolean,
        mode: ShadeOutputMode,
        order: SortingOrder
    ): DataRow

    fun fetchById(id: Long): DataRow

    enum class ShadeOutputMode {
        CLASSIC,
        FOR_COUNT,
        IDS_ONLY
    }

    fun fetchAll(): DataRow

    fun refresh()
}
