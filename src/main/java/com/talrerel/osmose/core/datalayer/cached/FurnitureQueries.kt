/*
 * Searches furniture by optional categories, tags, designers, catalog, a FurnitureSearch filter
 * and parametric data, under a required room rule and sort order.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch

interface FurnitureQueries {
    fun search(
        categories: Optional<List<Long>>,
        tags: Optional<List<String>>,
        designers: Optional<Iterable<Long>>,
        catalogId: Optional<Long>,
        filter: Optional<FurnitureSearch>,
        parametric: Optional<ParametricInformation>,
        rules: FurnitureDataSource.RoomRule,
        order: SortingOrder
    ): DataRow

    /**
     * fetchCurrent, fetchSelected and fetchAll take no arguments, and fetchByFlag differs from
     * them only by a boolean.
     */
    fun fetchCurrent(): DataRow

    fun fetchSelected(): DataRow

    fun fetchAll(): DataRow

    fun fetchByFlag(flag: Boolean): DataRow

    /**
     * clearCache and refresh are separate calls, and both take no arguments and return nothing.
     */
    fun clearCache()
    fun refresh()
}
