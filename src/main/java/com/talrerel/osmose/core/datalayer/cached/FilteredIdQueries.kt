/*
 * Lists the entries of a required catalog, optionally narrowed to one category and sorted by
 * order, or fetches one entry by id.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder

interface FilteredIdQueries {
    fun fetchFiltered(categoryId: Optional<Long>, catalogId: Long, ignore: Boolean, order: SortingOrder): DataRow

    fun fetchById(id: Long): DataRow

    fun release()
}
