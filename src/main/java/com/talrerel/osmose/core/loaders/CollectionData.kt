/*
 * Groups the given furnitures by their collection id and fetches all those collections in one
 * query. Every furniture of a group then receives the same new FCollection built from the returned
 * row. refresh releases the collections query.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.FCollection
import com.talrerel.osmose.core.model.objects.server.Furniture

/** Loads the collections of furnitures. */
class CollectionData(instance: DataLayer) : CacheComponent(instance) {

    /** Replaces each furniture's collection, known by id only, with the cached one. */
    fun fill(furnitures: Collection<Furniture>) {
        // The map keeps the order in which ids are first seen. Furnitures without a collection are
        // left untouched.
        val furnituresByCollection = LinkedHashMap<Long, MutableList<Furniture>>()
        for (furniture in furnitures) {
            if (furniture.hasCollection()) {
                furnituresByCollection.getOrPut(furniture.collection().get().id()) { ArrayList() }.add(furniture)
            }
        }
        // With no collection ids, no query is run at all.
        if (furnituresByCollection.isEmpty()) {
            return
        }
        val row = dataLayer.queries.collections().fetchByIds(furnituresByCollection.keys)
        try {
            // Columns: id, name, technical information.
            while (row.moveToNext()) {
                val data = FCollection.CollectionTempData()
                data.id = row.getLong(0)
                data.name = row.getString(1)
                // Only the id, name and technical information come from the row. Every other field
                // is set to empty or absent.
                data.reference = ""
                data.observation = Optional.absent()
                data.technicalInformation = row.getOptionalString(2)
                data.technicalDescription = Optional.absent()
                data.style = Optional.absent()
                data.providerId = Optional.absent()
                data.providerName = Optional.absent()
                data.designerName = Optional.absent()
                data.congres = Optional.absent()
                val collection = Optional.of(FCollection(data))
                // An id with no returned row leaves its furnitures with their previous collection.
                furnituresByCollection[data.id]?.forEach { it.setCollection(collection) }
            }
        } finally {
            row.close()
        }
    }

    fun refresh() {
        dataLayer.queries.collections().release()
    }
}
