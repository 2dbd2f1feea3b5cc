/*
 * Caches product sheet field definitions per catalog and reads them back by catalog and ids.
 * `executeCall` first validates the field type and search type, returning an empty `TableInsert`
 * when either is unknown. It then builds one row mixing raw values and translated text.
 * `fetchByIds` applies its catalog and id filters only when each is given. The nine column types
 * passed to the query follow the schema order in `createTable`.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.TypedCursor.ColumnType
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.OptionalIdQueries
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType
import com.talrerel.osmose.core.model.enums.fields.FieldType
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.functions.Function
import io.reactivex.Flowable

internal class ProductSheetFieldTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), OptionalIdQueries {
    override val headers: List<Pair<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "product_sheet_field"

    override fun createTable() {
        // `catalog_id`, `type`, `name`, `position` and `search_type` are `NOT NULL`, while `icon`,
        // `units` and `search_name` may be null.
        cacheManager.database.execute("CREATE TABLE product_sheet_field (_id INTEGER PRIMARY KEY,catalog_id INTEGER NOT NULL,type TEXT NOT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,icon TEXT,units TEXT,search_type TEXT NOT NULL,search_name TEXT )")
    }

    override fun recreateTable(ifExists: Boolean) {
        TableUtils.dropTable(cacheManager.database, "product_sheet_field", ifExists)
    }

    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> {
        return content.map(object : Function<ValueMap, TableInsert> {
            override fun apply(productSheetField: ValueMap): TableInsert {
                val fieldType: FieldType
                val searchType: FieldSearchType
                try {
                    // The input key is `field_type` while the stored column is `type`; both types
                    // are read with `getStringOrDefault` rather than `getString`.
                    fieldType = FieldType.safeFromValue(productSheetField.getStringOrDefault("field_type"))
                    searchType = FieldSearchType.safeFromValue(productSheetField.getStringOrDefault("search_type"))
                } catch (e: IllegalArgumentException) {
                    // Unknown field or search type: nothing to insert
                    return TableInsert("product_sheet_field", emptyList())
                }
                // Values are only built after both enums parse, so skipped items allocate no row.
                val values = TypedContentValues()
                val valueses: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val translations = AbstractTable.forItem(productSheetField)
                values.putLong("_id", productSheetField.getLong("id"))
                values.putLong("catalog_id", productSheetField.getLong("catalog_id"))
                values.putString("type", fieldType.serverValue())
                // `name` goes through `getTranslation` and fills a `NOT NULL` column, while
                // `units` and `search_name` use `findTranslation` and fill nullable columns.
                values.putString("name", translations.getTranslation("name"))
                values.putLong("position", productSheetField.getLong("position"))
                values.putString("icon", productSheetField.getString("icon"))
                values.putString("units", translations.findTranslation("units"))
                values.putString("search_type", searchType.serverValue())
                values.putString("search_name", translations.findTranslation("search_name"))
                valueses.add(values)
                return TableInsert("product_sheet_field", valueses)
            }
        })
    }

    override fun fetchByIds(catalogId: Optional<Long>, productSheetFieldIds: Collection<Long>): DataRow {
        val queryBuilder: QueryBuilder = QueryBuilder.create(100)
            .selectColumns("product_sheet_field", false)
            .from("product_sheet_field")
        // Each filter is independent: with neither, every row is returned, and an empty id
        // collection means no id filter rather than no rows; for example an absent catalog with
        // ids [3, 8] returns rows 3 and 8 from any catalog.
        if (catalogId.isPresent) {
            queryBuilder.whereLong("product_sheet_field", "catalog_id", catalogId.get())
        }
        if (!productSheetFieldIds.isEmpty()) {
            queryBuilder
                .whereIn("product_sheet_field", "_id", productSheetFieldIds)
        }
        // No ordering is set, so row order is left to the database; the types follow `_id`,
        // `catalog_id`, `type`, `name`, `position`, `icon`, `units`, `search_type`, `search_name`.
        return cacheManager.database.query(
            queryBuilder.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.STRING
        ) as DataRow
    }
}
