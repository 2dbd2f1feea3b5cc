/*
 * Resolves the price configurations linked to a batch of configurables and stores them on each
 * configurable. The link ids come from PriceConfigurationLinkData in one query. Each configuration
 * is then loaded by id through a cache of up to 100 entries, so later batches that share ids skip
 * the database. Calling reset empties that cache along with the inherited state.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.prices.Application
import com.talrerel.osmose.core.model.enums.prices.Variable
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration
import java.util.concurrent.ExecutionException

class PriceConfigurationData internal constructor(
    instance: DataLayer
) : CacheComponent(
    instance
) {
    /**
     * Keyed by price configuration id; Guava evicts entries once more than 100 are held.
     */
    private val priceConfigurationCache: Cache<Long, PriceConfiguration> =
        CacheBuilder.newBuilder().maximumSize(100).build()

    /**
     * The superclass state and the local cache are cleared together, so the next load reads fresh
     * rows.
     */
    override fun reset() {
        super.reset()
        priceConfigurationCache.invalidateAll()
    }

    /**
     * Each configurable's list is cleared and then refilled in link order, so a repeated call
     * replaces earlier results instead of appending to them.
     */
    fun fillPriceConfigurations(priceConfigurables: Collection<PriceConfigurable>, notifyItems: Boolean) {
        val linksData = instance.getData(DataLayer.DataLayerType.PRICE_CONFIGURATION_LINKS) as PriceConfigurationLinkData
        val links: PriceConfigurationLinkData.ConfigurationLinks = linksData.loadConfigurationLinks(priceConfigurables)
        for (configurable in priceConfigurables) {
            configurable.priceConfigurations().clear()
            // The non-null assertion holds because ConfigurationLinks creates an empty list for
            // every configurable passed in, even ones with no rows.
            val ids = links.linksById[configurable.priceConfigurableInfo().id()]!!
            for (id in ids) {
                configurable.priceConfigurations().add(loadPriceConfiguration(id))
                // The notification runs once per added id, so a configurable with three links
                // notifies three times and one with none does not notify at all.
                if (notifyItems) {
                    configurable.configuration().prices().configurables()
                        .notifyItemAdded(configurable)
                }
            }
        }
    }

    private fun loadPriceConfiguration(id: Long): PriceConfiguration {
        return try {
            // On a cache miss the lambda queries and builds the configuration; a hit returns the
            // cached instance without touching the database.
            priceConfigurationCache.get(id) {
                val databasePriceConfiguration: DataRow =
                    database.priceConfigurations().fetchById(id)
                try {
                    (if (databasePriceConfiguration.moveToNext()) buildPriceConfiguration(
                        databasePriceConfiguration
                    ) else null)
                        ?: throw NullPointerException("Cannot find price configuration for id $id")
                } finally {
                    // The row is closed whether building succeeded or the missing-row exception
                    // was thrown.
                    databasePriceConfiguration.close()
                }
            }
        } catch (e: ExecutionException) {
            // Checked failures from the loader arrive wrapped in ExecutionException and are
            // rethrown with the id in the message.
            throw IllegalArgumentException("Cannot retrieve price configuration for id $id", e)
        }
    }

    private val database
        get() = dataLayer.queries

    /**
     * Column 0 is the id, column 1 the variable and column 2 the application, the last two parsed
     * from their stored string values.
     */
    private fun buildPriceConfiguration(databasePriceConfiguration: DataRow): PriceConfiguration {
        return PriceConfiguration(
            databasePriceConfiguration.getLong(0),
            Variable.fromValue(databasePriceConfiguration.getString(1)),
            Application.fromValue(databasePriceConfiguration.getString(2))
        )
    }
}
