/*
 * Searches text within ids, or with rankBy, matching ids and a sort order, or fetches rows by ids.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder

interface TextQueries {
    fun searchText(text: String, ids: Collection<Long>): DataRow

    fun fetchByIds(ids: Collection<Long>): DataRow

    fun searchTextSorted(text: String, rankBy: Collection<Long>, matching: Collection<Long>, order: SortingOrder): DataRow
}
