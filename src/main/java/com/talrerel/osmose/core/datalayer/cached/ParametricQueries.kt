/*
 * Fetches rows for a collection of ids in a single call.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface ParametricQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow
}
