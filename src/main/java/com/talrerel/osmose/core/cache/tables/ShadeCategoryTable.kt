/*
 * Owns the cached shade_categories table and answers category lookups for the data layer through
 * CategoryDataQueries. Server records enter through executeCall, where ShadeCategoryRowMapper
 * turns each one into an insert. createTable builds the table and its index, and recreateTable
 * drops the table. fetchData reads categories from this table. fetchByIds instead reads the
 * shade_category_links table kept by ShadeCategoryLinkTable, so that table must exist before
 * fetchByIds is called.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.database.index.tables.ShadeCategoryIndexes
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.CategoryDataQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class ShadeCategoryTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType
) : AbstractTable(cacheManager, dataLayerType), CategoryDataQueries {

    override fun createTable() {
        cacheManager.database.execute(creationCommand)

        cacheManager.database.execute(ShadeCategoryIndexes.shadeCategoriesIndex)
    }

    override fun recreateTable(fresh: Boolean) {
        TableUtils.dropTable(cacheManager.database, "shade_categories", fresh)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        val mappedData = content.map(ShadeCategoryRowMapper.instance)
        return mappedData
    }

    override val headers: List<Pair<String, String>>
        get() {
        val headers = Lists.newArrayList<Pair<String, String>>()
        return headers
    }

    override val directory get() = "shade_categories"

    /**
     * Returns shade_id and shade_category_id pairs for every link whose shade_id is in the given
     * collection. A shade with several categories yields several rows. The two column types passed
     * to query are positional and follow the selected column order.
     */
    override fun fetchByIds(shadeIds: Collection<Long>): DataRow {
        val queryBuilder = QueryBuilder.create(100)
            .selectColumns("shade_category_links", true, "shade_id", "shade_category_id")
            .from("shade_category_links")
            .whereIn("shade_category_links", "shade_id", shadeIds)

        return cacheManager.database.query(
            queryBuilder.toString(),
            TypedCursor.ColumnType.LONG, // shade_id
            TypedCursor.ColumnType.LONG // shade_category_id
        )
    }

    override fun fetchData(id: Long?, references: List<String>?): DataRow {
        val queryBuilder = QueryBuilder.create(100)
            .selectColumns("shade_categories", true)
            .from("shade_categories")
        // Each non-null argument adds its own where clause. With both null, no filter is added and
        // every category row is read.
        if (id != null) {
            queryBuilder.whereLong("shade_categories", "_id", id)
        }
        if (references != null) {
            queryBuilder.whereIn("shade_categories", "reference", references)
        }

        // These types are positional and follow the CREATE TABLE order, with position before
        // photo_style. They do not follow the mapper's put order, so keep them in step with the
        // table if a column is added.
        return cacheManager.database.query(
            queryBuilder.toString(),
            TypedCursor.ColumnType.LONG, // id
            TypedCursor.ColumnType.LONG, // catalog_id
            TypedCursor.ColumnType.LONG, // parent_id
            TypedCursor.ColumnType.STRING, // name
            TypedCursor.ColumnType.STRING, // reference
            TypedCursor.ColumnType.LONG, // position
            TypedCursor.ColumnType.STRING // photo_style
        )
    }

    companion object {
        /**
         * catalog_id is NOT NULL, so inserted rows depend on getLongOrDefault in
         * ShadeCategoryRowMapper supplying a value when the record has no catalog_id.
         */
        private val creationCommand =
            "CREATE TABLE shade_categories (" +
                    "_id INTEGER PRIMARY KEY," +
                    "catalog_id INTEGER NOT NULL," +
                    "parent_id INTEGER," +
                    "name TEXT," +
                    "reference TEXT," +
                    "position INTEGER," +
                    "photo_style TEXT" +
                    " )"
    }
}
