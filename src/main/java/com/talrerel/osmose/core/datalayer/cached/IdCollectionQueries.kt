/*
 * Fetches rows for a collection of ids as a single DataRow.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface IdCollectionQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow
}
