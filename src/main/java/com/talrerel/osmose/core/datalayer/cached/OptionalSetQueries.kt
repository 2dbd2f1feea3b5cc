/*
 * Returns rows sorted by order for an optional primary id and an optional set of secondary ids.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder

interface OptionalSetQueries {
    fun fetchSorted(primary: Optional<Long>, secondary: Optional<Set<Long>>, order: SortingOrder): DataRow
}
