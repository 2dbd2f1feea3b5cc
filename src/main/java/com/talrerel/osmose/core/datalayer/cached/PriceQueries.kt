/*
 * Fetches price rows for a list of PriceConfigurable info entries in one call.
 */
package com.talrerel.osmose.core.datalayer.cached

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable

interface PriceQueries {
    fun fetchPrices(configured: List<PriceConfigurable.PriceConfigurableInfo>): DataRow
}
