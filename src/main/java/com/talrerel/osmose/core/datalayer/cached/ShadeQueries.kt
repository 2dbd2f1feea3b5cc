/*
 * Fetches shades for a collection of ids in one of two modes, CLASSIC or SHADE_IDS_ONLY.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow

interface ShadeQueries {
    fun fetchShades(ids: Collection<Long>, mode: ShadeIdMode): DataRow

    fun refresh()

    enum class ShadeIdMode {
        CLASSIC,
        SHADE_IDS_ONLY
    }
}
