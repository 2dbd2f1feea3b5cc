/*
 * Loads the dynamic fields of a batch of furniture in one query. Furniture is grouped by id, and
 * each fetched row becomes a field that is added to every furniture object with that id. All
 * fields are then handed to the product sheet field loader as one list.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.fields.FieldableType
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.FurnitureDynamicField

class FurnitureDynamicFieldLoader(instance: DataLayer) : CacheComponent(instance) {
    fun loadDynamicFields(furnitures: Collection<Furniture>) {
        // An empty batch returns before any query, so the product sheet loader is not called
        // either.
        if (furnitures.isEmpty()) {
            return
        }

        val furnituresById = Maps.newHashMap<Long, MutableList<Furniture>>()
        for (furniture in furnitures) {
            var list = furnituresById[furniture.id()]
            if (list == null) {
                list = Lists.newArrayListWithCapacity<Furniture>(1)
                furnituresById[furniture.id()] = list
            }
            list!!.add(furniture)
        }
        val fieldableQueries = dataLayer.queries.dynamicFieldLinks()
        val row = fieldableQueries.fetchFields(furnituresById.keys, FieldableType.FURNITURE)
        val itemsToFill = Lists.newArrayList<FurnitureDynamicField>()
        try {
            // One temp data object is refilled for each row and passed to the field constructor;
            // column 2 is not read.
            val data = FurnitureDynamicField.FurnitureDynamicFieldTempData()
            while (row.moveToNext()) {
                data.id = row.getLong(0)
                data.furnitureId = row.getLongOrNull(1)!!
                data.dynamicFieldItemId = row.getLongOrNull(3)!!
                data.textValue = row.getOptionalString(4)
                data.numericValue = row.getOptionalDecimal(5)
                val field = FurnitureDynamicField(data)
                for (furniture in furnituresById[field.furnitureId()]!!) {
                    furniture.dynamicFields().add(field)
                }
                itemsToFill.add(field)
            }
        } finally {
            row.close()
        }
        // Runs only after the cursor is closed and every row has been mapped; if mapping throws,
        // nothing is passed on.
        instance.productSheetFields.loadFields(itemsToFill)
    }
}
