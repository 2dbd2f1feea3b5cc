/*
 * Fetches field rows for a collection of ids that all share one FieldableType.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.fields.FieldableType

interface FieldableQueries {
    fun fetchFields(ids: Collection<Long>, type: FieldableType): DataRow
}
