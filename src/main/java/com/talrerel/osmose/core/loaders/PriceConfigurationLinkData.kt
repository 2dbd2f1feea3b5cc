/*
 * Fetches, in a single query, which price configuration ids are linked to each configurable in a
 * batch. The configurables' info objects are collected, an empty list is pre-created per
 * configurable id, and each returned row then appends one configuration id to its owner's list.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable
import com.talrerel.osmose.core.util.Pair
import java.util.LinkedHashMap

class PriceConfigurationLinkData internal constructor(instance: DataLayer) :
    CacheComponent(instance) {
    fun loadConfigurationLinks(configurables: Collection<PriceConfigurable>): ConfigurationLinks {
        val infos: MutableList<PriceConfigurable.PriceConfigurableInfo> =
            Lists.newArrayListWithCapacity(configurables.size)
        for (configurable in configurables) {
            infos.add(configurable.priceConfigurableInfo())
        }
        val links = ConfigurationLinks(infos)
        // Each row holds a configurable id in column 0 and a linked price configuration id in
        // column 1.
        val databaseLinks: DataRow = database.priceConfigurationLinks().fetchPrices(infos)
        try {
            while (databaseLinks.moveToNext()) {
                val linkResult = Pair(databaseLinks.getLong(0), databaseLinks.getLong(1))
                // A row whose configurable id was not in the batch has no pre-created list, and
                // the non-null assertion throws.
                links.linksById[linkResult.first]!!.add(linkResult.second)
            }
        } finally {
            // The row is closed even when a row fails to map.
            databaseLinks.close()
        }
        return links
    }

    // Price configuration ids linked to each configurable, keyed by configurable id
    class ConfigurationLinks internal constructor(configurableInfos: List<PriceConfigurable.PriceConfigurableInfo>) {
        /**
         * A LinkedHashMap keeps configurables in input order; a duplicate id shares one list.
         */
        val linksById: MutableMap<Long, MutableList<Long>> = LinkedHashMap()

        init {
            for (info in configurableInfos) {
                // Pre-filling means a configurable with no links maps to an empty list rather than
                // being missing.
                linksById[info.id()] = Lists.newArrayList()
            }
        }
    }

    private val database
        get() = dataLayer.queries
}
