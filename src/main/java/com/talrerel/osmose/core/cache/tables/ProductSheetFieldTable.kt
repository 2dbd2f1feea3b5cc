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
import com.talrerel.osmose.core.util.Pair2
import io.b.d.g_2
import io.b.f_2

/**
 * Cache table for product sheet fields of a catalog, with display type, search type and translated
 * labels.
 */
internal class ProductSheetFieldTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType?
) : AbstractTable(cacheManager, dataLayerType), OptionalIdQueries {
    override val headers: List<Pair2<String, String>>
        get() = Lists.newArrayList()
    override val directory: String
        get() = "product_sheet_field"

    override fun cancel() {
        // Columns marked NOT NULL reject a row whose name, type, position or catalog is missing,
        // so inserts must always fill them.
        databaseProvider.getDatabase().execute("CREATE TABLE product_sheet_field (_id INTEGER PRIMARY KEY,catalog_id INTEGER NOT NULL,type TEXT NOT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,icon TEXT,units TEXT,search_type TEXT NOT NULL,search_name TEXT )")
    }

    override fun overwrite(ifExists: Boolean) {
        TableUtils.dropTable(databaseProvider.getDatabase(), "product_sheet_field", ifExists)
    }

    override fun executeCall(call: ApiCall, content: f_2<ValueMap>): f_2<TableInsert> {
        return content.c(object : g_2<ValueMap, TableInsert> {
            override fun apply(productSheetField: ValueMap): TableInsert {
                val fieldType: FieldType
                val searchType: FieldSearchType
                try {
                    // Missing values are read as empty strings, which go to the parser instead of
                    // null; a failure from either parser drops the whole field.
                    fieldType = FieldType.safeFromValue(productSheetField.getStringOrEmpty("field_type"))
                    searchType = FieldSearchType.safeFromValue(productSheetField.getStringOrEmpty("search_type"))
                } catch (e: IllegalArgumentException) {
                    // Unknown field or search type: nothing to insert
                    return TableInsert("product_sheet_field", emptyList())
                }
                val values = TypedContentValues()
                val valueses: MutableList<TypedContentValues> = ArrayList<TypedContentValues>()
                val translations = productSheetField.forItem()
                values.putLong("_id", productSheetField.getLongOrNull("id"))
                values.putLong("catalog_id", productSheetField.getLongOrNull("catalog_id"))
                values.putString("type", fieldType.serverValue())
                // Name uses getTranslation, unlike units and search_name which use findTranslation
                // and may be null, matching the nullable columns.
                values.putString("name", translations.getTranslation("name"))
                values.putLong("position", productSheetField.getLong("position"))
                values.putString("icon", productSheetField.getStringOrNull("icon"))
                values.putString("units", translations.findTranslation("units"))
                values.putString("search_type", searchType.serverValue())
                values.putString("search_name", translations.findTranslation("search_name"))
                valueses.add(values)
                return TableInsert("product_sheet_field", valueses)
            }
        })
    }

    /**
     * Both filters are optional; with no catalog and an empty id collection every field is
     * returned.
     */
    override fun fetchByIds(catalogId: Optional<Long>, productSheetFieldIds: Collection<Long>): DataRow {
        val queryBuilder: QueryBuilder = QueryBuilder.create(100)
            .selectColumns("product_sheet_field", false)
            .from("product_sheet_field")
        if (catalogId.isPresent) {
            queryBuilder.whereEquals("product_sheet_field", "catalog_id", catalogId.get())
        }
        // An empty id collection means no id filter, not an empty result.
        if (!productSheetFieldIds.isEmpty()) {
            queryBuilder
                .whereIn("product_sheet_field", "_id", productSheetFieldIds)
        }
        // Nine column types in CREATE TABLE order; the query sets no ordering.
        return databaseProvider.getDatabase().query(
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
