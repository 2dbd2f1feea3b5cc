/*
 * Builds Category objects from rows of the categories search query and caches each category it
 * reads. readCategory is the one place rows become categories: it resolves the catalog through the
 * catalog cache, resolves the parent through getCategory, attaches documents and stores the
 * result. The single-result lookups by id, reference and furniture share the first helper.
 * allChildren walks a category tree level by level with one search per category. reset clears the
 * base state and then drops the cache.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.CacheBuilder
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.enums.SortingOrder
import com.talrerel.osmose.core.model.enums.category.ParametricEntryPoint
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.model.objects.server.Category
import com.talrerel.osmose.core.util.PhotoStyle
import io.reactivex.Flowable

/** Loads catalog categories, keeping the ones read by id. */
class CategoryData(instance: DataLayer) : CacheComponent(instance) {

    /** Categories by id, bounded to 200 entries. */
    private val cachedCategories = CacheBuilder.newBuilder().maximumSize(200).build<Long, Category>()

    override fun reset() {
        super.reset()
        cachedCategories.invalidateAll()
    }

    /** The category with this id, or null when there is none. */
    fun getCategory(id: Long): Category? =
        cachedCategories.getIfPresent(id)
            ?: first(Optional.of(id), Optional.absent(), Optional.absent(), Optional.absent())

    /** The category with this reference, or null when there is none. */
    fun getCategory(reference: String): Category? =
        first(Optional.absent(), Optional.of(reference), Optional.absent(), Optional.absent())

    /** The first category the furniture is linked to, or null when it has none. */
    fun categoryOf(furnitureId: Long): Category? =
        first(Optional.absent(), Optional.absent(), Optional.absent(), Optional.of(furnitureId))

    /**
     * The category and all its descendants, each parent before its children. Without a category,
     * every category of the catalog (a search with no parent filter covers them all at once).
     */
    fun allChildren(category: Optional<Category>, catalog: Catalog): Flowable<Category> =
        Flowable.fromCallable {
            // The walk is breadth-first: result doubles as the queue, and index points at the next
            // category whose children are fetched. Example: category C with children A and B,
            // where A has child D, runs searches for C, A, B and D and yields [C, A, B, D].
            val result = category.asSet().toMutableList()
            // A value of -1 marks the catalog-wide mode. The first search has no parent filter,
            // and index then jumps to result.size, so the loop ends after that one query. A
            // catalog with no categories gives an empty result.
            var index = if (category.isPresent) 0 else -1
            while (index < result.size) {
                val row = dataLayer.queries.categories().search(
                    Optional.absent(), Optional.absent(), Optional.of(catalog),
                    if (index < 0) Optional.absent() else Optional.of(result[index].id()), Optional.absent(), false
                )
                try {
                    while (row.moveToNext()) {
                        result.add(readCategory(row))
                    }
                } finally {
                    row.close()
                }
                index = if (index < 0) result.size else index + 1
            }
            // The whole list is read at subscription time, before flatMapIterable emits the first
            // category.
            result.toList()
        }.flatMapIterable { it }

    private fun first(
        id: Optional<Long>,
        reference: Optional<String>,
        parentId: Optional<Long>,
        furnitureId: Optional<Long>
    ): Category? {
        // Reading stops after the first row, but that row still goes through readCategory and is
        // cached.
        val row = dataLayer.queries.categories()
            .search(id, reference, Optional.absent(), parentId, furnitureId, false)
        try {
            return if (row.moveToNext()) readCategory(row) else null
        } finally {
            row.close()
        }
    }

    /** Reads a categories row followed by its furniture, capture and predefined project flags. */
    private fun readCategory(row: DataRow): Category {
        val data = Category.CategoryTempData()
        // Columns 3 to 6 are not read here. The positions used must follow the search query's
        // column order.
        data.id = row.getLong(0)
        data.parentId = row.getLong(1)
        data.name = row.getString(2)
        data.isMainCategory = row.getBoolean(7)
        // getCatalogById throws CauseException for an unknown catalog id, so one such row makes
        // the whole read fail.
        data.catalog = instance.catalogs.getCatalogById(row.getLong(8))
        data.position = row.getLong(9)
        data.shortName = row.getString(10)
        data.subtitle = row.getString(11)
        val photoStyle = row.getString(12)
        // A blank column, empty or only whitespace, gives PARENT_POLICY instead of going through
        // fromValue.
        data.photoStyle = if (photoStyle.isBlank()) PhotoStyle.PARENT_POLICY else PhotoStyle.fromValue(photoStyle)
        data.parametricEntryPoint = ParametricEntryPoint.fromValue(row.getString(13))
        data.childrenSorting = SortingOrder.fromValue(row.getString(14))
        data.url = row.getOptionalString(15)
        data.hasFurnitures = row.getBoolean(16)
        data.hasCaptures = row.getBoolean(17)
        data.hasPredefinedProjects = row.getBoolean(18)
        // A negative parentId means no parent. Otherwise getCategory takes the parent from the
        // cache or queries it, which reads the parent's own parent in turn. The chain of ancestors
        // is therefore resolved before this category is built and cached.
        data.parent = Optional.fromNullable(if (data.parentId < 0) null else getCategory(data.parentId))
        val category = Category(data)
        instance.documents.attachDocument(category)
        // Cached only after the parent lookup and document attachment, so every cached category
        // already has both.
        cachedCategories.put(category.id(), category)
        return category
    }
}
