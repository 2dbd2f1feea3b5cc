/*
 * Fetches rows by ids, or searches by name within matching ids and without excluded ids, sorted by
 * order.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder

interface NamedQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow

    fun searchByName(name: String, matching: Collection<Long>, excluding: Collection<Long>, order: SortingOrder): DataRow

    fun refresh()
}
