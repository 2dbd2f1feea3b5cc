/*
 * Caches the links between price-configurable items and their price configurations, and looks up
 * those links for a batch of configurables. `executeCall` maps each incoming `ValueMap` to a
 * one-row `TableInsert`, or to an empty one when the configurable type is not recognised.
 * `fetchPrices` reads back configurable id and configuration id pairs for a list of configurables.
 * The type string written on insert comes from `ConfigurableType.serverValue()`, the same method
 * `fetchPrices` uses to build its filter, so stored and queried values come from one source.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.SortOrder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.PriceQueries
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class PriceConfigurationLinkTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), PriceQueries {
    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "price_configuration_links"

    override fun createTable() {
        cacheManager.database.execute("CREATE TABLE price_configuration_links (_id INTEGER PRIMARY KEY,price_configurable_id INTEGER,price_configurable_type TEXT,price_configuration_id INTEGER )")
        // The composite index on type then id matches `fetchPrices`, which filters by one type and
        // a set of configurable ids.
        cacheManager.database.execute(
            "CREATE INDEX price_configuration_links_price_configurable_typeprice_configurable_id_idx " +
                "ON price_configuration_links(price_configurable_type,price_configurable_id)"
        )
    }

    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(cacheManager.database, "price_configuration_links", ifExists)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(
            Function<ValueMap, TableInsert> { link: ValueMap ->
                val values = TypedContentValues()
                val valueses: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val type: ConfigurableType
                try {
                    // When parsing throws `IllegalArgumentException`, the catch below returns an
                    // empty insert, so the item is skipped instead of failing the whole stream.
                    type = ConfigurableType.safeFromValue(link.getString("price_configurable_type"))
                } catch (e: IllegalArgumentException) {
                    // Unknown configurable type: nothing to insert
                    return@Function TableInsert("price_configuration_links", emptyList())
                }
                values.putLong("_id", link.getLong("id"))
                values.putLong("price_configurable_id", link.getLong("price_configurable_id"))
                // Stores the enum's server value rather than the raw input string.
                values.putString("price_configurable_type", type.serverValue())
                values.putLong("price_configuration_id", link.getLong("price_configuration_id"))
                valueses.add(values)
                // The lambda's last expression is its result: one `TableInsert` with a single row.
                TableInsert("price_configuration_links", valueses)
            }
        )
    }

    override fun fetchPrices(configurablesInfo: List<PriceConfigurable.PriceConfigurableInfo>): DataRow {
        val configurableIds = Lists.newArrayListWithCapacity<Long>(configurablesInfo.size)
        // The type is taken from the first entry only, and every id is then matched against that
        // one type, so a list mixing types returns only links of the first type; for an empty list
        // the type stays null and the id list stays empty.
        var type: String? = null
        for (configurable in configurablesInfo) {
            if (type == null) {
                type = configurable.type().serverValue()
            }
            configurableIds.add(configurable.id())
        }
        val database = cacheManager.database
        // Returns two `LONG` columns, configurable id then configuration id, ordered by link
        // `_id`; for example ids [5, 7] of type X yield the links of type X whose configurable id
        // is 5 or 7.
        return database.query(
            QueryBuilder.create(40)
                .selectColumns(
                    "price_configuration_links",
                    false,
                    "price_configurable_id",
                    "price_configuration_id"
                )
                .from("price_configuration_links").whereString(
                    "price_configuration_links",
                    "price_configurable_type",
                    type
                )
                .whereIn("price_configuration_links", "price_configurable_id", configurableIds)
                .orderBy("price_configuration_links", "_id", SortOrder.ASC).toString(),
            ColumnType.LONG,
            ColumnType.LONG
        ) as DataRow
    }
}
