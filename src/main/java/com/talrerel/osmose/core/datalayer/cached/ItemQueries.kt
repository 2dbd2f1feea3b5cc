/*
 * Fetches a row by a single id; refresh takes no arguments.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface ItemQueries {
    fun fetchById(id: Long): DataRow

    fun refresh()
}
