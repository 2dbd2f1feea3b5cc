/*
 * Returns rows sorted by order for an optional set of ids.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder

interface SortedIdQueries {
    fun fetchSorted(ids: Optional<Set<Long>>, order: SortingOrder): DataRow
}
