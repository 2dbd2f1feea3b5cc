/*
 * Offers only refresh, with no arguments, no result and no fetch method.
 */
package com.talrerel.osmose.core.datalayer.cached

interface RefreshQueries {
    fun refresh()
}
