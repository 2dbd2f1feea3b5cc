/*
 * A cache component whose only job is asking the zone links query to refresh.
 */
package com.talrerel.osmose.core.loaders

import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer

class ZoneLinkData(instance: DataLayer) : CacheComponent(instance) {

    fun refresh() {
        dataLayer.queries.zoneLinks().refresh()
    }
}
