package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

/**
 * Exposes two distinct flags, filtered and visible, beside the row fetch; neither takes an
 * argument.
 */
interface VisibilityQueries {
    fun fetchVisible(): DataRow

    fun isFiltered(): Boolean

    fun isVisible(): Boolean
}
