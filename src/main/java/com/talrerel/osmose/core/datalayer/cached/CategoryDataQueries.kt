/*
 * Fetches rows by a collection of ids, or by an optional id and an optional list of references.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface CategoryDataQueries {
    fun fetchByIds(ids: Collection<Long>): DataRow
    fun fetchData(id: Long? = null, references: List<String>? = null): DataRow
}
