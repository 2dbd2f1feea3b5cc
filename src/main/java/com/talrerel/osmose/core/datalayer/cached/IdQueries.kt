/*
 * Fetches a row by a single id; release takes no arguments.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface IdQueries {
    fun fetchById(id: Long): DataRow

    fun release()
}
