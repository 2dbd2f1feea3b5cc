/*
 * Reads product sheet field rows in one query, builds a field from each, and records it both in
 * the caller's map and in a cache of up to 50 entries. The second loadFields overload gathers the
 * dynamic field ids of a batch, runs the first overload with them, and attaches each matching
 * field to its dynamic field.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.collect.Maps
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType
import com.talrerel.osmose.core.model.enums.fields.FieldType
import com.talrerel.osmose.core.model.objects.server.FurnitureDynamicField
import com.talrerel.osmose.core.model.objects.server.ProductSheetField

class ProductSheetFieldData internal constructor(
    instance: DataLayer
) : CacheComponent(
    instance
) {
    /**
     * Entries are written by loadFields; any earlier entry with the same id is replaced.
     */
    internal val productSheetFieldCache: Cache<Long, ProductSheetField> = CacheBuilder.newBuilder().maximumSize(50).build()

    /**
     * Clears the field cache together with the inherited state.
     */
    override fun reset() {
        super.reset()
        productSheetFieldCache.invalidateAll()
    }

    private val database
        get() = dataLayer.queries

    internal fun loadFields(fields: MutableMap<Long, ProductSheetField>, predefinedSearchId: Optional<Long>, productSheetId: Collection<Long>) {
        // Rows are selected by the given product sheet ids, optionally narrowed by a predefined
        // search id.
        val databaseFields: DataRow = database.productSheetFields().fetchByIds(predefinedSearchId, productSheetId)
        try {
            // One temp holder serves every row, and each row overwrites all the values set below
            // before its field is built.
            val tempData = ProductSheetField.ProductSheetFieldTempData()
            while (databaseFields.moveToNext()) {
                tempData.id = databaseFields.getLong(0)
                // Column 1 is not read; columns 2 to 8 hold type, name, position, icon, units,
                // search type and search name.
                tempData.type = FieldType.fromValue(databaseFields.getString(2))
                tempData.name = databaseFields.getString(3)
                tempData.position = databaseFields.getLong(4)
                tempData.icon = databaseFields.getOptionalString(5)
                tempData.units = databaseFields.getOptionalString(6)
                // Fields loaded here never carry a predefined search field.
                tempData.predefinedSearchField = Optional.absent()
                tempData.searchType = FieldSearchType.fromValue(databaseFields.getString(7))
                tempData.searchName = databaseFields.getOptionalString(8)
                val field = ProductSheetField(tempData)
                productSheetFieldCache.put(field.id(), field)
                // The caller's map is keyed by field id, so a second row with the same id replaces
                // the first.
                fields[field.id()] = field
            }
        } finally {
            databaseFields.close()
        }
    }

    /**
     * Links each dynamic field to its product sheet field, read in one query for the whole batch.
     */
    internal fun loadFields(items: Collection<FurnitureDynamicField>) {
        val fields = Maps.newHashMap<Long, ProductSheetField>()
        // Dynamic field ids serve as product sheet field ids, and no predefined search filter is
        // applied.
        loadFields(fields, Optional.absent(), items.map { it.dynamicFieldId() })
        for (item in items) {
            // Items with no returned row stay unlinked; with ids 4 and 9 and only row 4 found,
            // just the first item gets a field.
            fields[item.dynamicFieldId()]?.let { item.setLinkedItem(it) }
        }
    }
}
