/*
 * Loads the variants of a batch of furniture in one query and adds each variant to every furniture
 * object whose id matches the row's id. One pass builds two maps: one holds lists of all objects
 * per id for attaching, and the other holds a single object per id whose catalog is given to the
 * variant.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant
import com.talrerel.osmose.core.util.Pair

class FurnitureVariantLoader(instance: DataLayer) : CacheComponent(instance) {
    fun loadVariants(furnitures: Collection<Furniture>) {
        val furnituresById = Maps.newHashMap<Long, MutableList<Furniture>?>()
        // Holds the last object seen for each id; when ids repeat, the catalog of that last object
        // is used for the variant.
        val simpleFurnituresById = Maps.newHashMap<Long, Furniture?>()
        for (furniture in furnitures) {
            val list = furnituresById[furniture.id()]
            if (list == null) {
                furnituresById[furniture.id()] = Lists.newArrayList<Furniture>(furniture)
            } else {
                list.add(furniture)
            }
            simpleFurnituresById[furniture.id()] = furniture
        }

        val row: DataRow = dataLayer.queries.furnitureVariantLinks().fetchByIds(furnituresById.keys)

        try {
            while (row.moveToNext()) {
                val longValue = row.getLongOrNull(0)!!

                val isDefaultVariant = row.getBoolean(1)
                // Column 0 carries the id of the furniture the variant belongs to.
                val catalog: Catalog = simpleFurnituresById[longValue]!!.catalog()
                val variant = FurnitureVariant(
                    row.getLong(2),
                    catalog,
                    row.getString(3),
                    row.getString(4),
                    row.getLong(5),
                    isDefaultVariant
                )

                val pair = Pair(longValue, variant)

                val list = furnituresById[pair.first]
                if (list != null) {
                    // The same variant object is added to each furniture object that shares the
                    // id.
                    for (f in list) {
                        f.addVariant(pair.second)
                    }
                }
            }
        } finally {
            row.close()
        }
    }
}
