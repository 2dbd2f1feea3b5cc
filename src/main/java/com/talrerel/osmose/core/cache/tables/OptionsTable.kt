/*
 * Stores option records in a local options table and reads them back by their parent option item
 * ids. The mapper turns each API ValueMap into one options row, taking price and ecotax through
 * the translation helper from AbstractTable. fetchByIds selects every column and describes them to
 * the cursor with seventeen types in table order. Because of this, any change to the CREATE TABLE
 * column list has to be made in the same way in the mapper and in the cursor type list.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.OptionIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.IdCollectionQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

class OptionsTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), IdCollectionQueries {
    override fun createTable() {
        // Seventeen columns. c_string_1..5 and c_number_1..5 are generic text and number slots,
        // each copied straight from the API key of the same name.
        this.cacheManager.database.execute("CREATE TABLE options (_id INTEGER PRIMARY KEY,option_item_id TEXT,variant_reference TEXT,shade_references TEXT,c_string_1 TEXT,c_string_2 TEXT,c_string_3 TEXT,c_string_4 TEXT,c_string_5 TEXT,c_number_1 REAL,c_number_2 REAL,c_number_3 REAL,c_number_4 REAL,c_number_5 REAL,price REAL,ecotax REAL,reference TEXT )")
        var database = this.cacheManager.database
        // The index from OptionIndexes is created after the table it indexes.
        database.execute(OptionIndexes.optionsIndex)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        // Each ValueMap becomes exactly one TableInsert.
        return content.map(OptionsRowMapper)
    }

    override fun recreateTable(ifExists: Boolean) {
        // Only drops the table; createTable must run again before use.
        TableUtils.dropTable(this.cacheManager.database, "options", ifExists)
    }

    override val directory: String get() = "options"

    /**
     * Returns every options row whose option_item_id is in the given collection. The rows come
     * back as a cursor rather than as model objects.
     */
    override fun fetchByIds(optionItemIds: Collection<Long>): DataRow {
        val database = this.cacheManager.database
        // The seventeen types follow the CREATE TABLE order. The first two are LONG for _id and
        // option_item_id, and the c_number slots are DOUBLE. price and ecotax are BIG_DECIMAL,
        // even though they are stored as REAL.
        return database.query(
            QueryBuilder.SqlUtils.create(40)
                .selectColumns("options", false)
                .from("options")
                .whereIn("options", "option_item_id", optionItemIds)
                .toString(),
            TypedCursor.ColumnType.LONG, TypedCursor.ColumnType.LONG,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.STRING,
            TypedCursor.ColumnType.STRING, TypedCursor.ColumnType.DOUBLE,
            TypedCursor.ColumnType.DOUBLE, TypedCursor.ColumnType.DOUBLE,
            TypedCursor.ColumnType.DOUBLE, TypedCursor.ColumnType.DOUBLE,
            TypedCursor.ColumnType.BIG_DECIMAL, TypedCursor.ColumnType.BIG_DECIMAL,
            TypedCursor.ColumnType.STRING
        )
    }

    /**
     * No linked tables, so an empty list is returned on every access.
     */
    override val headers: List<Pair<String, String>>
        get() {
            return Lists.newArrayList<Pair<String, String>>()
        }

    /**
     * The parameter named price holds the whole option map; only the price and ecotax columns come
     * from the helper.
     */
    private object OptionsRowMapper : Function<ValueMap, TableInsert> {
        override fun apply(price: ValueMap): TableInsert {
            val tableContent: TypedContentValues = TypedContentValues()
            val newArrayList: MutableList<TypedContentValues> = ArrayList()
            // The helper from AbstractTable.forItem wraps this same map and is used only for the
            // two money fields below.
            val translationHelper: AbstractTable.TranslatedItem = AbstractTable.forItem(price)
            tableContent.putLong("_id", price.getLong("id"))
            // option_item_id is written with putLong, so fetchByIds can match it against Long ids.
            tableContent.putLong("option_item_id", price.getLong("option_item_id"))
            tableContent.putString("variant_reference", price.getString("variant_reference"))
            tableContent.putString("shade_references", price.getString("shade_references"))
            tableContent.putString("c_string_1", price.getString("c_string_1"))
            tableContent.putString("c_string_2", price.getString("c_string_2"))
            tableContent.putString("c_string_3", price.getString("c_string_3"))
            tableContent.putString("c_string_4", price.getString("c_string_4"))
            tableContent.putString("c_string_5", price.getString("c_string_5"))
            tableContent.putDouble("c_number_1", price.getDouble("c_number_1"))
            tableContent.putDouble("c_number_2", price.getDouble("c_number_2"))
            tableContent.putDouble("c_number_3", price.getDouble("c_number_3"))
            tableContent.putDouble("c_number_4", price.getDouble("c_number_4"))
            tableContent.putDouble("c_number_5", price.getDouble("c_number_5"))
            // getNullableDouble leaves room for a missing price or ecotax, instead of the plain
            // getDouble calls used for the c_number slots.
            tableContent.putDouble("price", translationHelper.getNullableDouble("price"))
            tableContent.putDouble("ecotax", translationHelper.getNullableDouble("ecotax"))
            tableContent.putString("reference", price.getString("reference"))
            newArrayList.add(tableContent)
            return TableInsert("options", newArrayList)
        }
    }
}
