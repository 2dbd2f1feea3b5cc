/*
 * Fetches collection rows by ids; release takes no arguments and returns nothing.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface CollectionQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow

    fun release()
}
