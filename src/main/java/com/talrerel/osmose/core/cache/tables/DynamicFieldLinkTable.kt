/*
 * Caches dynamic field values attached to fieldable items and answers FieldableQueries lookups
 * from them. executeCall sends every server record through toDynamicFieldLinkValues. That method
 * checks the fieldable type and builds a one-row insert, or an empty insert when the type is
 * rejected. fetchFields reads stored rows back for one type and a set of fieldable ids. It keeps
 * only rows whose product_sheet_field_id exists in product_sheet_field.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.QueryBuilder.Join
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.DynamicFieldLinkIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer.DataLayerType
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.FieldableQueries
import com.talrerel.osmose.core.model.enums.fields.FieldableType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

class DynamicFieldLinkTable(cacheManager: DatabaseCache, dataLayerType: DataLayerType?) :
    AbstractTable(cacheManager, dataLayerType), FieldableQueries {

    private companion object {
        const val TABLE_NAME = "dynamic_field_link"
    }

    override fun createTable() {
        // fieldable_id, fieldable_type and product_sheet_field_id are NOT NULL, while text_value
        // and numeric_value may be null. A stored link can therefore carry a text value, a numeric
        // value, both or neither.
        cacheManager.database.execute("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY,fieldable_id INTEGER NOT NULL,fieldable_type TEXT NOT NULL,product_sheet_field_id INTEGER NOT NULL,text_value TEXT,numeric_value REAL )")
        cacheManager.database.execute(DynamicFieldLinkIndexes.fieldableIndex)
    }

    override val directory: String get() = TABLE_NAME
    protected override fun recreateTable(keepData: Boolean) {
        TableUtils.dropTable(
            cacheManager.database,
            TABLE_NAME,
            keepData
        )
    }

    override val headers: List<Pair<String, String>>
        get() {
            return Lists.newArrayList()
        }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map { dynamicFieldLink: ValueMap -> toDynamicFieldLinkValues(dynamicFieldLink) }
    }

    private fun toDynamicFieldLinkValues(dynamicFieldLink: ValueMap): TableInsert {
        val fieldableType: FieldableType
        // When safeFromValue throws IllegalArgumentException, the record yields a TableInsert with
        // no rows instead of an error that would end the stream. Later records are still
        // processed.
        fieldableType = try {
            FieldableType.safeFromValue(dynamicFieldLink.getStringOrDefault("fieldable_type"))
        } catch (ignore: IllegalArgumentException) {
            // Links with an unknown fieldable type are skipped
            return TableInsert(
                TABLE_NAME,
                emptyList()
            )
        }
        val contentValues = TypedContentValues()
        val statementArguments: MutableList<TypedContentValues> = ArrayList()
        // The two value columns are read from the object forItem returns, while the three ids are
        // read straight from the raw record.
        val translated = AbstractTable
            .forItem(
                dynamicFieldLink,
                isMaterial = true
            )
        contentValues.putLong("_id", dynamicFieldLink.getLong("id"))
        contentValues.putLong("fieldable_id", dynamicFieldLink.getLong("fieldable_id"))
        // The type is written from the parsed enum's serverValue(). fetchFields filters with the
        // same serverValue() call, so stored and queried text come from one source.
        contentValues.putString("fieldable_type", fieldableType.serverValue())
        contentValues.putLong(
            "product_sheet_field_id",
            dynamicFieldLink.getLong("product_sheet_field_id")
        )
        contentValues.putString("text_value", translated.findTranslation("text_value"))
        contentValues.putDouble("numeric_value", translated.getNullableDouble("numeric_value"))
        statementArguments.add(contentValues)
        return TableInsert(
            TABLE_NAME,
            statementArguments
        )
    }

    override fun fetchFields(fieldableIds: Collection<Long>, fieldableType: FieldableType): DataRow {
        // The inner join drops links whose product_sheet_field_id has no row in
        // product_sheet_field. Both where clauses apply together, so only rows of the requested
        // type whose fieldable_id is in fieldableIds come back.
        val query = QueryBuilder.create(100)
            .selectColumns(TABLE_NAME, false)
            .from(TABLE_NAME)
            .innerJoin(Join("product_sheet_field", "_id", TABLE_NAME, "product_sheet_field_id"))
            .whereString(TABLE_NAME, "fieldable_type", fieldableType.serverValue())
            .whereIn(TABLE_NAME, "fieldable_id", fieldableIds)
        // The six column types follow the CREATE TABLE column order: _id, fieldable_id,
        // fieldable_type, product_sheet_field_id, text_value, numeric_value. A column added to the
        // table needs its type added here in the same position.
        return cacheManager.database.query(
            query.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.BIG_DECIMAL
        )
    }
}
