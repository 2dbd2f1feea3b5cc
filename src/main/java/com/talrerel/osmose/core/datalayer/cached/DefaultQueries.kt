/*
 * Returns a single DataRow from a call that takes no arguments.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface DefaultQueries {
    fun fetchDefault(): DataRow
}
