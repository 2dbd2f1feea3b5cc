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
import com.talrerel.osmose.core.util.Pair2
import io.b.d.g_2
import io.b.f_2

/**
 * Cache table mapping a price configuration id to its variable and application values.
 */
internal class PriceConfigurationTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), SingleIdQueries {
    override val headers: List<Pair2<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "price_configuration"

    override fun cancel() {
        databaseProvider.getDatabase().execute("CREATE TABLE price_configuration (_id INTEGER PRIMARY KEY,variable TEXT,application TEXT )")
    }

    override fun overwrite(ifExists: Boolean) {
        TableUtils.dropTable(databaseProvider.getDatabase(), "price_configuration", ifExists)
    }

    override fun executeCall(call: ApiCall, content: f_2<ValueMap>): f_2<TableInsert> {
        return content.c(
            object : g_2<ValueMap, TableInsert> {
                override fun apply(priceConfiguration: ValueMap): TableInsert {
                    val values = TypedContentValues()
                    val recipients: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                    val variable: Variable
                    val application: Application
                    try {
                        // Both values are parsed before any column is set, so an unknown value
                        // yields an empty insert rather than a partial row.
                        variable = Variable.safeFromValue(priceConfiguration.getStringOrNull("variable"))
                        application = Application.safeFromValue(priceConfiguration.getStringOrNull("application"))
                    } catch (e: IllegalArgumentException) {
                        // Unknown variable or application: nothing to insert
                        return TableInsert("price_configuration", emptyList())
                    }
                    values.putLong("_id", priceConfiguration.getLongOrNull("id"))
                    // Stores the enum's server value, not the raw input, so stored text always
                    // parses back to a known constant.
                    values.putString("variable", variable.serverValue())
                    values.putString("application", application.serverValue())
                    recipients.add(values)
                    return TableInsert("price_configuration", recipients)
                }
            }
        )
    }

    override fun fetchById(id: Long): DataRow {
        val database = databaseProvider.getDatabase()
        // Filters on the primary key, so at most one row comes back; the three column types follow
        // the CREATE TABLE order.
        return database.query(
            QueryBuilder.create(40).selectColumns("price_configuration", false)
                .from("price_configuration").whereEquals(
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
