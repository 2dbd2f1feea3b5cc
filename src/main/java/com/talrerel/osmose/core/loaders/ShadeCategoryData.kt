/*
 * Loads shade categories, links them to shades, and builds the configured banner category list.
 * Categories are cached by id, up to 50 entries, and a category's parent chain is loaded
 * recursively through a map shared for one batch, so each parent is read once per call. Banner
 * categories are read once from a ';'-separated reference list, sorted into that order, and held
 * until reset.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.collect.Lists
import com.google.common.collect.Maps
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewUsage
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.ShadeCategory
import com.talrerel.osmose.core.util.PhotoStyle
import java.util.ArrayList
import java.util.concurrent.ExecutionException

class ShadeCategoryData internal constructor(
    instance: DataLayer
) : CacheComponent(
    instance
) {
    /**
     * Holds categories reached through linkShadeCategories; getBannerCategories does not use it.
     */
    private val shadeCategoryCache: Cache<Long, ShadeCategory> = CacheBuilder.newBuilder().maximumSize(50).build()
    /**
     * Filled by getBannerCategories and emptied only by reset.
     */
    private val bannerCategories: MutableList<ShadeCategory> = ArrayList()

    /**
     * Clears the cache and the banner list, so both are rebuilt on their next use.
     */
    override fun reset() {
        super.reset()
        shadeCategoryCache.invalidateAll()
        bannerCategories.clear()
    }

    /**
     * Shades are grouped by id, one query returns (shade id, category id) pairs, and every shade
     * in a group gets each of its categories.
     */
    fun linkShadeCategories(shades: Collection<Shade>) {
        // Only shades without categories yet are linked
        val shadeCategories: MutableMap<Long, MutableList<Shade>> = Maps.newHashMapWithExpectedSize(shades.size)
        for (shade in shades) {
            if (!shade.shadeCategories().isEmpty()) {
                continue
            }
            // Shades sharing an id end up in one list and receive the same categories.
            shadeCategories.getOrPut(shade.id()){Lists.newArrayList()}.add(shade)
        }
        // Shared across all rows of this call, so a parent common to several categories is loaded
        // only once.
        val parentShadeCategories: MutableMap<Long, ShadeCategory> =
            Maps.newHashMap()
        val data: DataRow = shadeCategoryDataLayer.fetchByIds(shadeCategories.keys)
        try {
            while (data.moveToNext()) {
                val shadeId = data.getLong(0)
                val categoryId = data.getLong(1)
                val category: ShadeCategory = getCachedCategory(categoryId, parentShadeCategories)
                // The query only returns ids taken from shadeCategories.keys, so the group exists.
                val shadesRelatedToCategory = shadeCategories[shadeId]!!
                for (shade in shadesRelatedToCategory) {
                    shade.shadeCategories().add(category)
                }
            }
        } finally {
            data.close()
        }
    }

    private fun getCachedCategory(id: Long, parentShadeCategories: MutableMap<Long, ShadeCategory>): ShadeCategory {
        try {
            // On a miss, loadCategory runs and its result is stored under the id.
            return shadeCategoryCache.get(id) { loadCategory(id, parentShadeCategories) }
        } catch (e: ExecutionException) {
            throw IllegalArgumentException("Could not find shade category for id $id", e)
        }
    }

    private fun loadCategory(id: Long, parentShadeCategories: MutableMap<Long, ShadeCategory>): ShadeCategory {
        val data: DataRow = shadeCategoryDataLayer.fetchData(id)
        try {
            // A missing row throws IllegalArgumentException with the id.
            require(data.moveToNext()) { "Could not find shade category : $id" }
            return fillCategory(data, parentShadeCategories)
        } finally {
            data.close()
        }
    }

    private val shadeCategoryDataLayer
        get() = dataLayer.queries.shadeCategories()

    private fun fillCategory(data: DataRow, parentShadeCategories: MutableMap<Long, ShadeCategory>): ShadeCategory {
        val tempData = ShadeCategory.ShadeCategoryTempData()
        tempData.id = data.getLong(0)
        tempData.catalog = instance.catalogs.getCatalogById(data.getLong(1))
        // A null parent id in column 2 marks a root category.
        val parentCategoryId = data.getLongOrNull(2)
        if (parentCategoryId != null) {
            // Parents are loaded recursively and shared through the given map
            var parentCategory = parentShadeCategories[parentCategoryId]
            if (parentCategory == null) {
                // Recursion walks up the parent chain; parents built this way land in the batch
                // map, not in the category cache.
                parentCategory = loadCategory(parentCategoryId, parentShadeCategories)
                parentShadeCategories[parentCategory.id()] = parentCategory
            }
            tempData.parent = Optional.of(parentCategory)
            parentShadeCategories[tempData.parent.get().id()] = tempData.parent.get()
        } else {
            tempData.parent = Optional.absent()
        }
        tempData.name = data.getString(3)
        tempData.reference = data.getString(4)
        tempData.position = data.getLong(5)
        val photoStyle = data.getString(6)
        // A blank photo style means the category follows its parent's policy.
        tempData.photoStyle = if (photoStyle.isBlank()) PhotoStyle.PARENT_POLICY else PhotoStyle.fromValue(photoStyle)
        val category = ShadeCategory(tempData)
        // Every built category also gets its documents attached.
        instance.documents.attachDocument(category)
        return category
    }

    /**
     * Built once and reused until reset clears it; an empty result is rebuilt on every call.
     */
    fun getBannerCategories(): List<ShadeCategory> {
        if (!bannerCategories.isEmpty()) {
            return bannerCategories
        }
        // Banner categories are configured as ';'-separated references, kept in that order
        val catalog: String = ModelConfiguration.bannerCategoriesForChooser
        // An empty setting leaves the list empty and the chooser flag unchanged.
        if (catalog.isNotEmpty()) {
            val order = catalog.split(";")
            if (!order.isEmpty()) {
                // Rows come back in database order, so they are sorted afterwards.
                val databaseCategories: DataRow = shadeCategoryDataLayer.fetchData(references = order)
                try {
                    val parentShadeCategories: MutableMap<Long, ShadeCategory> =
                        LinkedHashMap()
                    while (databaseCategories.moveToNext()) {
                        bannerCategories.add(fillCategory(databaseCategories, parentShadeCategories))
                    }
                    // References index by position: with "A;B", the category with reference A
                    // sorts first.
                    bannerCategories.sortWith(ReferenceOrderComparator(order))
                } finally {
                    databaseCategories.close()
                }
            }
            // The chooser is shown only when exactly two banner categories were found; three found
            // sets it to false.
            _ConfigurationViewUsage.BANNER.displayShadeCategoryChooser = bannerCategories.size == 2
        }
        return bannerCategories
    }
}
