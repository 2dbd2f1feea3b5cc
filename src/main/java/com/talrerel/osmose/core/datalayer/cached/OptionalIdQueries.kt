/*
 * Fetches rows for an optional primary id plus a collection of further ids.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow

interface OptionalIdQueries {
    fun fetchByIds(primary: Optional<Long>, additional: Collection<Long>): DataRow
}
