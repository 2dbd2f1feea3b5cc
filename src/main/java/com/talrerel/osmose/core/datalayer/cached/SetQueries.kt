/*
 * Fetches rows for a set of ids, or for a single id.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface SetQueries {
    fun fetchByIds(ids: Set<Long>): DataRow

    fun fetchById(id: Long): DataRow
}
