/*
 * Turns API variant records into rows of the furniture_variants table and gives the cache
 * framework the statements that create and drop that table.
 */
package com.talrerel.osmose.core.database.cache

import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.cache.tables.AbstractTable
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedContentValues
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

/**
 * Cache table of furniture variants, read through FurnitureVariantsLinkTable's join.
 */
class FurnitureVariantCache(cacheManager: DatabaseCache) : AbstractTable(cacheManager, null) {

    override val directory: String get() = "furniture_variants"

    override val headers: List<Pair<String, String>>
        get() = listOf(Pair("furniture_variants_link", "variant_id"))

    override fun createTable() {
        // Column order is the one FurnitureVariantLoader reads after the two link columns.
        cacheManager.database.execute("CREATE TABLE furniture_variants (_id INTEGER PRIMARY KEY,reference TEXT,name TEXT,position INTEGER )")
    }

    override fun recreateTable(addAlias: Boolean) {
        // The addAlias flag is passed through to TableUtils.dropTable unchanged.
        TableUtils.dropTable(cacheManager.database, "furniture_variants", addAlias)
    }

    /**
     * Each incoming map becomes its own TableInsert holding a single row, so a response of 3
     * variants gives 3 inserts rather than one batch.
     */
    override fun executeCall(call: ApiCall, content: Flowable<ValueMap>): Flowable<TableInsert> =
        content.map { variant ->
            val row = TypedContentValues()
            // The server id is reused as the table's primary key _id.
            row.putLong("_id", variant.getLong("id"))
            row.putString("reference", variant.getString("reference"))
            row.putString("name", forItem(variant, isMaterial = true).findTranslation("name"))
            // A missing position falls back to the default of getLongOrDefault rather than failing
            // the mapping.
            row.putLong("position", variant.getLongOrDefault("position"))
            TableInsert("furniture_variants", listOf(row))
        }
}
