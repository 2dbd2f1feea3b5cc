package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

/**
 * Exposes two distinct flags, cart hidden and projects hidden, beside the row fetch; neither takes an
 * argument.
 */
interface VisibilityQueries {
    fun fetchVisible(): DataRow

    fun isCartHidden(): Boolean

    fun isProjectsHidden(): Boolean
}
