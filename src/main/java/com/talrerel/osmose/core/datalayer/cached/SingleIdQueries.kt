/*
 * Offers only a fetch by a single id, which returns a DataRow.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface SingleIdQueries {
    fun fetchById(id: Long): DataRow
}
