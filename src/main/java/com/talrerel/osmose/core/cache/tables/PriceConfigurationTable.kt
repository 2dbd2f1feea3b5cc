/*
 * Caches price configurations, each a variable and an application value keyed by id, and reads one
 * back by id. `executeCall` turns each incoming `ValueMap` into a `TableInsert` of one row, or of
 * no rows when either value is not recognised by its enum. `fetchById` queries all three columns
 * for a single `_id`. Both stored strings are normalised through their enums' `serverValue()`
 * before writing.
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
import com.talrerel.osmose.core.datalayer.cached.SingleIdQueries
import com.talrerel.osmose.core.model.enums.prices.Application
import com.talrerel.osmose.core.model.enums.prices.Variable
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class PriceConfigurationTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), SingleIdQueries {
    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "price_configuration"

    override fun createTable() {
        // No index beyond the primary key, which is the only column `fetchById` filters on.
        cacheManager.database.execute("CREATE TABLE price_configuration (_id INTEGER PRIMARY KEY,variable TEXT,application TEXT )")
    }

    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(cacheManager.database, "price_configuration", ifExists)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(
            object : Function<ValueMap, TableInsert> {
                override fun apply(priceConfiguration: ValueMap): TableInsert {
                    val values = TypedContentValues()
                    val recipients: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                    val variable: Variable
                    val application: Application
                    try {
                        // Both values must parse; if either throws `IllegalArgumentException`, the
                        // whole item is skipped, so no row is stored with only one known value.
                        variable = Variable.safeFromValue(priceConfiguration.getString("variable"))
                        application = Application.safeFromValue(priceConfiguration.getString("application"))
                    } catch (e: IllegalArgumentException) {
                        // Unknown variable or application: nothing to insert
                        return TableInsert("price_configuration", emptyList())
                    }
                    // The server's `id` becomes the primary key, so a later item with the same id
                    // targets the same row.
                    values.putLong("_id", priceConfiguration.getLong("id"))
                    values.putString("variable", variable.serverValue())
                    values.putString("application", application.serverValue())
                    recipients.add(values)
                    return TableInsert("price_configuration", recipients)
                }
            }
        )
    }

    override fun fetchById(id: Long): DataRow {
        val database = cacheManager.database
        // Filtering on the primary key returns at most one row, so the ordering only matters for
        // the row shape; the cursor types are `_id`, `variable`, `application`.
        return database.query(
            QueryBuilder.create(40).selectColumns("price_configuration", false)
                .from("price_configuration").whereLong(
                    "price_configuration",
                    "_id",
                    id
                )
                .orderBy("price_configuration", "_id", SortOrder.ASC).toString(),
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING
        ) as DataRow
    }
}
