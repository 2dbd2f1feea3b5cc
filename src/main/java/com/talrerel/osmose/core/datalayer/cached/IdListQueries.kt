/*
 * Fetches rows for a collection of ids; refresh takes no arguments.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface IdListQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow

    fun refresh()
}
