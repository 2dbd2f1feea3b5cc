/*
 * Keeps the cached structures table. It creates the table with indexes on catalog_id and is_room,
 * drops the table for recreation, and maps incoming server records through StructureRowMapper. It
 * also reads one structure by id for ItemQueries and prunes structures in refresh. refresh relies
 * on the furnitures table and its structure_id column, so it needs that table to exist and be
 * filled. With furnitures empty, every structure counts as unreferenced and is removed.
 */
package com.talrerel.osmose.core.cache.tables

import com.google.common.collect.Lists
import com.talrerel.osmose.core.database.QueryBuilder
import com.talrerel.osmose.core.database.TableInsert
import com.talrerel.osmose.core.database.TableUtils
import com.talrerel.osmose.core.database.TypedCursor
import com.talrerel.osmose.core.database.ValueMap
import com.talrerel.osmose.core.cache.DatabaseCache
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.datalayer.cached.ItemQueries
import com.talrerel.osmose.core.model.objects.runtime.api.ApiCall
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Flowable

internal class StructureTable(
    cacheManager: DatabaseCache,
    dataLayerType: DataLayer.DataLayerType
) : AbstractTable(cacheManager, dataLayerType), ItemQueries {

    override fun createTable() {
        cacheManager.database.execute(creationCommand)

        // Both indexes are created right after the table in the same call. createTable therefore
        // expects a database that has none of these three objects yet.
        cacheManager.database.execute("CREATE INDEX structures_catalog_id_idx ON structures(catalog_id ASC)")
        cacheManager.database.execute("CREATE INDEX structures_is_room_idx ON structures(is_room ASC)")
    }

    override fun recreateTable(fresh: Boolean) {
        TableUtils.dropTable(cacheManager.database, "structures", fresh)
    }

    override fun executeCall(
        call: ApiCall,
        content: Flowable<ValueMap>
    ): Flowable<TableInsert> {
        val mappedData = content.map(StructureRowMapper.instance)
        return mappedData
    }

    override val headers: List<Pair<String, String>>
        get() {
        val headers = Lists.newArrayList<Pair<String, String>>()
        return headers
    }

    /**
     * _id is the primary key, so this returns at most one row; an unknown id gives an empty
     * result.
     */
    override fun fetchById(id: Long): DataRow {
        val queryBuilder = QueryBuilder.create(100)
            .selectColumns("structures", true)
            .from("structures")
            .whereLong("structures", "_id", id)
        // These types are positional and follow the CREATE TABLE order below. BIG_DECIMAL reads
        // the REAL columns price and surface. support and transformation return the packed integer
        // flags written by StructureRowMapper.
        return cacheManager.database.query(
            queryBuilder.toString(),
            TypedCursor.ColumnType.LONG, // id
            TypedCursor.ColumnType.STRING, // name
            TypedCursor.ColumnType.BIG_DECIMAL, // price
            TypedCursor.ColumnType.INT, // catalog_id
            TypedCursor.ColumnType.STRING, // reference
            TypedCursor.ColumnType.BIG_DECIMAL, // surface
            TypedCursor.ColumnType.STRING, // opacity_style -> blackout_support
            TypedCursor.ColumnType.STRING, // rotation_style -> shade_rotation
            TypedCursor.ColumnType.BOOLEAN, // is_room
            TypedCursor.ColumnType.INT, // support
            TypedCursor.ColumnType.INT, // transformation
            TypedCursor.ColumnType.BOOLEAN, // is_shelf
            TypedCursor.ColumnType.BOOLEAN // needs_shelf ->  need_shelf
        )
    }

    /**
     * The left join keeps every structure and pairs it with furnitures whose structure_id matches;
     * the filter on furnitures._id keeps the rows with no match. Example: with structures 1, 2 and
     * 3 and furnitures pointing at 1 and 3, only 2 is selected.
     */
    override fun refresh() {
        // Deletes the structures that no furniture refers to
        val fetchStructureQuery = QueryBuilder.create(200)
            .selectColumns("structures", true, "_id")
            .from("structures")
            .leftJoin(QueryBuilder.Join("furnitures", "structure_id", "structures", "_id"))
            .whereLong("furnitures", "_id", null)
        TableUtils.deleteOrphanRows(cacheManager.database, "structures", fetchStructureQuery)
    }

    override val directory get() = "structures"

    companion object {
        /**
         * This column order sets the positions that fetchById reads.
         */
        private val creationCommand =
            "CREATE TABLE structures (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name VARCHAR," +
                    "price REAL," +
                    "catalog_id INTEGER," +
                    "reference VARCHAR," +
                    "surface REAL," +
                    "opacity_style VARCHAR," +
                    "rotation_style VARCHAR," +
                    "is_room BOOLEAN," +
                    "support INTEGER," +
                    "transformation INTEGER," +
                    "is_shelf BOOLEAN," +
                    "needs_shelf BOOLEAN" +
                    " )"
    }
}
